/*
 * Receives the outcome of an image crop: the cropped image's Uri, or the error.
 */
package jp.co.zennoro.cafesnap.util;

import android.net.Uri;

public interface CropCallback {
    void onSuccess(Uri uri);

    void failed(Exception ex);
}
