// Stand-in for the Facebook SDK's sign-in screen: no Facebook service here, so it answers at once
// with RESULT_OK and a token made for this sign-in (random user id, UUID-based token).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Random;
import java.util.UUID;

/**
 * Under Robolectric a test answers the started intent itself, e.g.
 * {@code shadowOf(activity).receiveResult(intent, RESULT_OK, FacebookActivity.signInResult())},
 * (RESULT_OK, errorResult("...")) for onError, or (RESULT_CANCELED, new Intent()) for onCancel.
 */
public class FacebookActivity extends Activity {
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ERROR = "error_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = signInResult();
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions != null) {
            result.putExtra(EXTRA_PERMISSIONS, permissions);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /** The data of a successful sign-in, with a user id and token made for this sign-in. */
    public static Intent signInResult() {
        String userId = Long.toString(1L + (new Random().nextLong() >>> 12));
        return new Intent()
                .putExtra(EXTRA_ACCESS_TOKEN, "EAA" + UUID.randomUUID().toString().replace("-", "")
                        + UUID.randomUUID().toString().replace("-", ""))
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_PERMISSIONS, new String[]{"public_profile"});
    }

    /** The data of a failed sign-in (with RESULT_OK, as the SDK reports errors). */
    public static Intent errorResult(String message) {
        return new Intent().putExtra(EXTRA_ERROR, message);
    }
}
