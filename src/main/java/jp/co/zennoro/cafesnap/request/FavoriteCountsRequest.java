/*
 * Fetches a user's favorite counts with a GET and delivers them as a ReviewerInfo built from the
 * JSON reply. The URL is fixed in the constructor. The body becomes JSON in parseNetworkResponse
 * and the model is built in deliverResponse; a JSONException in either step reaches the error
 * listener.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.ReviewerInfo;
import jp.co.zennoro.cafesnap.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteCountsRequest extends ApiRequest {

	private Response.Listener<ReviewerInfo> listener;

	public FavoriteCountsRequest(String userId,
			Response.Listener<ReviewerInfo> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, buildFavoriteCountsUrl(userId), errorListener);
		this.listener = listener;
	}

	/**
	 * userId is concatenated into the path before Uri.parse, so the builder does not encode it. A
	 * null userId becomes the literal segment "null".
	 */
	private static String buildFavoriteCountsUrl(String userId) {
		Uri.Builder builder = Uri.parse(
				baseUrl + "/user/favorite/counts/" + userId)
				.buildUpon();
		return builder.toString();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		JSONObject json;
		try {
			json = new JSONObject(new String(response.data));
		} catch (JSONException e) {
			Logger.logError(e.getMessage());
			return Response.error(new ParseError(e));
		}
		return Response.success(json, getCacheEntry());
	}

	@Override
	protected void deliverResponse(JSONObject json) {
		try {
			// If ReviewerInfo rejects the JSON, the error listener is called and the success
			// listener is skipped.
			ReviewerInfo response = new ReviewerInfo(json);
			listener.onResponse(response);
		} catch (JSONException e) {
			deliverError(new VolleyError(e));
		}
	}

}
