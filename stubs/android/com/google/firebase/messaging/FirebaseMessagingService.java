// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain android.app.Service whose
// onMessageReceived(RemoteMessage) / onNewToken(String) the push host calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;

/**
 * The push host (a run, or a test via
 * {@code Robolectric.buildService(cls, intent).create().startCommand(0, 1)}) starts it with an intent
 * from messageIntent(...) or newTokenIntent(...); the call happens on the main thread. A test may
 * also call the two methods directly (then FirebaseInstanceId does not learn the token).
 */
public class FirebaseMessagingService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public FirebaseMessagingService() {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                String token = intent.getStringExtra("token");
                FirebaseInstanceId.onTokenDelivered(token);
                onNewToken(token);
            } else if (ACTION_RECEIVE.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    // ---- hooks for the push host (not in the library) ----

    /** An intent that delivers a push with the given data map to the service class. */
    public static Intent messageIntent(Context context, Class<? extends FirebaseMessagingService> service,
                                       Map<String, String> data) {
        Intent intent = new Intent(ACTION_RECEIVE).setClass(context, service);
        intent.putExtra("from", "stand-in-push-host");
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        return intent;
    }

    /** An intent that hands the service class a new registration token. */
    public static Intent newTokenIntent(Context context, Class<? extends FirebaseMessagingService> service,
                                        String token) {
        return new Intent(ACTION_NEW_TOKEN).setClass(context, service).putExtra("token", token);
    }
}
