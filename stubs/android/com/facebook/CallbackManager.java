// Stand-in for the Facebook SDK's CallbackManager: routes onActivityResult to the callback
// registered for the request code (LoginManager registers the login one).
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
