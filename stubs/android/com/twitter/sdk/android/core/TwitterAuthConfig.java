// Stand-in for Twitter Kit's TwitterAuthConfig: the app's consumer key and secret, which no Twitter
// service here reads.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public static final int DEFAULT_AUTH_REQUEST_CODE = 140;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
