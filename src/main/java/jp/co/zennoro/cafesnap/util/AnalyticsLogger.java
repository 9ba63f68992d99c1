/*
 * Sends screen views and events to Firebase Analytics, doing nothing when the given Activity or
 * Context is null. trackScreen reports the text of a string resource as the current screen name,
 * and logEvent attaches an optional label as a single string parameter named "label".
 */
package jp.co.zennoro.cafesnap.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsLogger {
    public static void trackScreen(int titleResId, Activity activity) {
        if(activity == null) return;

        Context context = activity.getApplicationContext();
        String screenName = context.getString(titleResId);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Passing null as the screen class override lets Firebase record the activity's own class
        // name.
        mFirebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    public static void logEvent(String eventName, String label, Context context) {
        if(context == null) return;

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        if(label == null)
            mFirebaseAnalytics.logEvent(eventName, null);
        else {
            Bundle bundle = new Bundle();
            bundle.putString("label", label);
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
    }

}
