/*
 * Fetches recommended hashtags with a parameterless GET and delivers them as a
 * HashTagListResponse. parseNetworkResponse turns the body into a JSONObject, and deliverResponse
 * wraps it before calling the listener.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.HashTagListResponse;
import jp.co.zennoro.cafesnap.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * おすすめハッシュタグの取得
 */
public class HashtagRecommendRequest extends ApiRequest {

    private Response.Listener<HashTagListResponse> listener;

    public HashtagRecommendRequest(Response.Listener<HashTagListResponse> listener,
                                   Response.ErrorListener errorListener) {
        super(Request.Method.GET, baseUrl + "/hashtag/recommend", errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decoded with the platform default charset before JSON parsing.
            String jsonString = new String(response.data);
            return Response.success(new JSONObject(jsonString), getCacheEntry());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            // A parse error response means deliverResponse is never reached for this body.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject json) {
        // Remains null only when the constructor below throws, and in that case the listener is
        // not called.
        HashTagListResponse list = null;
        try {
            list = new HashTagListResponse(json);
            listener.onResponse(list);
        } catch (JSONException e) {
            // A body that cannot form a HashTagListResponse reaches the error listener instead of
            // the success listener.
            deliverError(new VolleyError(e));
        }
    }

}
