// Stand-in for the Facebook SDK entry point: no Facebook service here; sdkInitialize() only keeps
// the application context (sign-in goes through the stand-in LoginManager).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    @Deprecated
    public static synchronized void sdkInitialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }
        applicationContext = context.getApplicationContext();
    }
}
