// Stand-in for the Facebook SDK's LoginManager: logInWithReadPermissions() starts the stand-in
// FacebookActivity for result (request code 64206); CallbackManager hands its answer back here.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * The answer becomes onSuccess(LoginResult), onCancel() (RESULT_CANCELED) or onError(FacebookException).
 */
public class LoginManager {
    /** CallbackManagerImpl.RequestCodeOffset.Login of the SDK (0xface). */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static final LoginManager INSTANCE = new LoginManager();

    private AccessToken currentAccessToken;

    LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return LoginManager.this.onActivityResult(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        if (permissions != null) {
            intent.putExtra("permissions", permissions.toArray(new String[0]));
        }
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // Clears only this field; the SDK's logOut also clears the app-wide current access token
        // and profile.
        currentAccessToken = null;
    }

    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (data != null && data.hasExtra(FacebookActivity.EXTRA_ACCESS_TOKEN)) {
            // Kept only in this instance; the SDK also makes it the current AccessToken app-wide.
            currentAccessToken = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN),
                    data.getStringExtra(FacebookActivity.EXTRA_USER_ID));
            String[] granted = data.getStringArrayExtra(FacebookActivity.EXTRA_PERMISSIONS);
            callback.onSuccess(new LoginResult(currentAccessToken,
                    granted != null ? new HashSet<>(Arrays.asList(granted)) : Collections.<String>emptySet(),
                    Collections.<String>emptySet()));
        } else if (data != null && data.hasExtra(FacebookActivity.EXTRA_ERROR)) {
            callback.onError(new FacebookException(data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
        } else {
            callback.onError(new FacebookException("Unexpected call to LoginManager.onActivityResult"));
        }
        return true;
    }
}
