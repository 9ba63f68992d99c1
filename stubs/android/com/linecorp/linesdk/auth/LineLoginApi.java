// Stand-in for LINE SDK's LineLoginApi: the login intent targets the stand-in sign-in screen
// (LineAuthenticationActivity); the result intent it returns is read back into a LineLoginResult.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;

public class LineLoginApi {
    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent(context, LineAuthenticationActivity.class)
                .putExtra(LineAuthenticationActivity.EXTRA_CHANNEL_ID, channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, new LineApiError("Callback intent is null"));
        }
        String code = intent.getStringExtra(LineAuthenticationActivity.EXTRA_RESPONSE_CODE);
        if (code == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR,
                    new LineApiError("Authentication result is not found."));
        }
        // The library reads its result as one parcelable extra; here the code comes back as an
        // enum name, and valueOf throws IllegalArgumentException for a string that names no
        // constant.
        LineApiResponseCode responseCode = LineApiResponseCode.valueOf(code);
        if (responseCode == LineApiResponseCode.SUCCESS) {
            LineAccessToken token = new LineAccessToken(
                    intent.getStringExtra(LineAuthenticationActivity.EXTRA_ACCESS_TOKEN),
                    intent.getLongExtra(LineAuthenticationActivity.EXTRA_EXPIRES_IN, 0L),
                    System.currentTimeMillis());
            return new LineLoginResult(new LineCredential(token));
        }
        String message = intent.getStringExtra(LineAuthenticationActivity.EXTRA_ERROR);
        return new LineLoginResult(responseCode, new LineApiError(message != null ? message : ""));
    }
}
