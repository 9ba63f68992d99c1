/*
 * Searches hashtags by keyword with a GET and delivers the matches as a HashTagListResponse. The
 * keyword becomes the q query parameter; parseNetworkResponse turns the body into a JSONObject and
 * deliverResponse wraps it.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.HashTagListResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ハッシュタグの検索リクエスト用
 */
public final class HashtagSearchRequest extends ApiRequest {

    private Response.Listener<HashTagListResponse> listener;

    public HashtagSearchRequest(String keyword,
                                Response.Listener<HashTagListResponse> listener,
                                Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildSearchUrl(keyword), errorListener);
        this.listener = listener;
    }

    /**
     * appendQueryParameter percent-encodes the keyword, e.g. "coffee latte" gives
     * "/hashtag/search?q=coffee%20latte"; a null or empty keyword leaves the bare search URL.
     */
    private static String buildSearchUrl(String keyword) {
        Uri.Builder uriBuilder =
            Uri.parse(baseUrl + "/hashtag/search").buildUpon();
        if (!TextUtils.isEmpty(keyword)) {
            uriBuilder.appendQueryParameter("q", keyword);
        }
        return uriBuilder.toString();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data);
            return Response.success(new JSONObject(jsonString), getCacheEntry());
        } catch (JSONException e) {
            // Writes the trace to standard error rather than through Logger as most sibling
            // requests do.
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject json) {
        // Only assigned when parsing succeeds; the listener is not called otherwise.
        HashTagListResponse response = null;
        try {
            response = new HashTagListResponse(json);
            listener.onResponse(response);
        } catch (JSONException e) {
            // JSON that cannot form a HashTagListResponse goes to the error listener.
            deliverError(new VolleyError(e));
        }
    }

}
