/*
 * Writes info, error and debug messages to the Android log under the single tag "CafeSnap".
 */
package jp.co.zennoro.cafesnap.util;

import android.util.Log;

public final class Logger {
    public static final void logInfo(String message) {
        Log.i("CafeSnap", message);
    }

    public static final void logError(String message) {
        Log.e("CafeSnap", message);
    }

    public static final void logDebug(String message) {
        Log.d("CafeSnap", message);
    }
}
