/*
 * Base for the app's JSON API requests, holding the API base URL, read once when the class is
 * initialised, and a shared retry policy.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

import jp.co.zennoro.cafesnap.ServerUrls;

/**
 * カフェスナップAPIリクエストのベースクラス
 */
public abstract class ApiRequest extends Request<JSONObject> {

    protected static final String baseUrl = ServerUrls.getApiBaseUrl();

    public ApiRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
        // 5000 ms initial timeout, one retry, backoff multiplier 1.0, so the retry also waits 5000
        // ms.
        setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
    }

}
