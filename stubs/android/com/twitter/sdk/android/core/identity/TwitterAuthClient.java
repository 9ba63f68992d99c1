// Stand-in for Twitter Kit's TwitterAuthClient: authorize() starts the stand-in OAuthActivity for
// result (request code 140); onActivityResult() turns its answer into success(...) or failure(...).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private Callback<TwitterSession> pending;

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        if (activity.isFinishing()) {
            Log.e("Twitter", "Cannot authorize, activity is finishing.");
            return;
        }
        // Where the library fails a second authorize() while one is in progress, this stub
        // overwrites the pending callback, which then never hears back.
        pending = callback;
        // The library first tries sign-in through an installed Twitter app; this stub always
        // starts OAuthActivity.
        activity.startActivityForResult(new Intent(activity, OAuthActivity.class), getRequestCode());
    }

    public int getRequestCode() {
        return TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != getRequestCode() || pending == null) {
            return;
        }
        Callback<TwitterSession> callback = pending;
        pending = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(OAuthActivity.EXTRA_TOKEN)) {
            TwitterAuthToken token = new TwitterAuthToken(data.getStringExtra(OAuthActivity.EXTRA_TOKEN),
                    data.getStringExtra(OAuthActivity.EXTRA_TOKEN_SECRET));
            TwitterSession session = new TwitterSession(token, data.getLongExtra(OAuthActivity.EXTRA_USER_ID, 0L),
                    data.getStringExtra(OAuthActivity.EXTRA_SCREEN_NAME));
            callback.success(new Result<>(session, null));
        } else if (data != null && data.hasExtra(OAuthActivity.EXTRA_AUTH_ERROR)) {
            callback.failure(new TwitterException(data.getStringExtra(OAuthActivity.EXTRA_AUTH_ERROR)));
        } else {
            callback.failure(new TwitterException("Authorize failed."));
        }
    }
}
