// Stand-in for Twitter Kit's sign-in screen: no Twitter service here, so it answers at once with
// RESULT_OK and a session made for this sign-in (random user id, UUID-based token and secret).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Random;
import java.util.UUID;

/**
 * Under Robolectric a test answers the started intent itself, e.g.
 * {@code shadowOf(activity).receiveResult(intent, RESULT_OK, OAuthActivity.signInResult())}, or with
 * (RESULT_CODE_ERROR, errorResult("...")) / (RESULT_CANCELED, new Intent()) for the failure path.
 */
public class OAuthActivity extends Activity {
    public static final int RESULT_CODE_ERROR = 1;
    static final String EXTRA_TOKEN = "tk";
    static final String EXTRA_TOKEN_SECRET = "ts";
    static final String EXTRA_SCREEN_NAME = "screen_name";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_AUTH_ERROR = "auth_error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, signInResult());
        finish();
    }

    /** The data of a successful sign-in, with ids and tokens made for this sign-in. */
    public static Intent signInResult() {
        long userId = 1L + (new Random().nextLong() >>> 12);
        return new Intent()
                .putExtra(EXTRA_TOKEN, userId + "-" + UUID.randomUUID().toString().replace("-", ""))
                .putExtra(EXTRA_TOKEN_SECRET, UUID.randomUUID().toString().replace("-", ""))
                .putExtra(EXTRA_SCREEN_NAME, "user" + Long.toHexString(userId))
                .putExtra(EXTRA_USER_ID, userId);
    }

    /** The data of a failed sign-in (result code RESULT_CODE_ERROR). */
    public static Intent errorResult(String message) {
        return new Intent().putExtra(EXTRA_AUTH_ERROR, message);
    }
}
