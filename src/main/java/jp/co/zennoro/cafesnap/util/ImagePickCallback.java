/*
 * Receives the Uri of an image picked from the gallery or taken with the camera.
 */
package jp.co.zennoro.cafesnap.util;

import android.net.Uri;

public interface ImagePickCallback {
    void onPicked(Uri file);
}
