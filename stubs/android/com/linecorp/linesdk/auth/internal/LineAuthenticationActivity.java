// Stand-in for LINE SDK's login screen: no LINE service here, so it answers at once with RESULT_OK
// and an access token made for this sign-in (UUID-based).
package com.linecorp.linesdk.auth.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.linecorp.linesdk.LineApiResponseCode;

import java.util.UUID;

/**
 * Under Robolectric a test answers the started intent itself, e.g.
 * {@code shadowOf(activity).receiveResult(intent, RESULT_OK, LineAuthenticationActivity.signInResult())},
 * or with errorResult("...").
 */
public class LineAuthenticationActivity extends Activity {
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_RESPONSE_CODE = "line.response_code";
    public static final String EXTRA_ACCESS_TOKEN = "line.access_token";
    public static final String EXTRA_EXPIRES_IN = "line.expires_in";
    public static final String EXTRA_ERROR = "line.error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, signInResult());
        finish();
    }

    /** The data of a successful login, with an access token made for this sign-in. */
    public static Intent signInResult() {
        return new Intent()
                .putExtra(EXTRA_RESPONSE_CODE, LineApiResponseCode.SUCCESS.name())
                .putExtra(EXTRA_ACCESS_TOKEN, "line-" + UUID.randomUUID())
                .putExtra(EXTRA_EXPIRES_IN, 30L * 24 * 60 * 60 * 1000);
    }

    /** The data of a failed login. */
    public static Intent errorResult(String message) {
        return new Intent()
                .putExtra(EXTRA_RESPONSE_CODE, LineApiResponseCode.INTERNAL_ERROR.name())
                .putExtra(EXTRA_ERROR, message);
    }
}
