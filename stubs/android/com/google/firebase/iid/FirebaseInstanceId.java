// Stand-in for Firebase Instance ID: no push service here; getToken() gives the token the push
// host last handed to the app's FirebaseMessagingService (null before the first one).
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static volatile String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    /** Stand-in hook (not in the library): FirebaseMessagingService records each new token here. */
    public static void onTokenDelivered(String newToken) {
        token = newToken;
    }
}
