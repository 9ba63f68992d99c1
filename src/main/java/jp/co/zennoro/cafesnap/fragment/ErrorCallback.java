/*
 * Callback through which a failed Volley request is reported to its owner.
 */
package jp.co.zennoro.cafesnap.fragment;

import com.android.volley.VolleyError;

public interface ErrorCallback {

    public abstract void onError(VolleyError error);

}
