// Stand-in for Twitter Kit's Twitter entry point: no Twitter service here; initialize() only
// keeps the configuration (sign-in goes through the stand-in TwitterAuthClient).
package com.twitter.sdk.android.core;

import android.util.Log;

public class Twitter {
    private static volatile Twitter instance;

    private final TwitterConfig config;

    private Twitter(TwitterConfig config) {
        this.config = config;
    }

    public static void initialize(TwitterConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("TwitterConfig must not be null");
        }
        instance = new Twitter(config);
        Log.i("Twitter", "initialized (stand-in, no Twitter service)");
    }
}
