/*
 * Requests favorites as a SummaryPage in two ways. One is a GET of /favorite/map with a viewer id,
 * position and status in the query. The other is a POST to /favorite plus a type suffix, with the
 * user id, access token and an optional paging id as form fields. Both ways share the listener,
 * JSON parsing and SummaryPage delivery; params stays empty for the GET form.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.net.Uri.Builder;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import jp.co.zennoro.cafesnap.api.SummaryPage;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteMapRequest extends ApiRequest {

	private Response.Listener<SummaryPage> listener;

	/**
	 * Filled only by the POST constructor and handed to Volley through getParams.
	 */
	private Map<String, String> params = new HashMap<String, String>();

	public FavoriteMapRequest(String loginUserId, double lat, double lon, int status,
			Response.Listener<SummaryPage> listener, Response.ErrorListener errorListener) {
		super(Method.GET, buildFavoriteMapUrl(loginUserId, lat, lon, status), errorListener);
		this.listener = listener;
	}

	public FavoriteMapRequest(String userId, LoginUser user, String lastId, String type,
			Response.Listener<SummaryPage> listener, Response.ErrorListener errorListener) {
		// type is appended directly to "/favorite", so it must bring its own separator: "/abc"
		// gives baseUrl + "/favorite/abc", while "abc" gives "/favoriteabc".
		super(Method.POST, baseUrl + "/favorite" + type,
				errorListener);
		this.listener = listener;
		params.put("userID", userId);
		// user must not be null. The access token travels in the form fields, not in the URL.
		params.put("token", user.getAccessToken());
		if (!TextUtils.isEmpty(lastId)) {
			params.put("lastID", lastId);
		}
	}

	/**
	 * All four parameters are appended unconditionally; loginUserID gets no emptiness check,
	 * unlike most builders here. Doubles go through String.valueOf, so a lat of 35.0 is sent as
	 * "35.0".
	 */
	private static String buildFavoriteMapUrl(String loginUserId, double lat, double lon, int status) {
		Builder builder = Uri.parse(baseUrl + "/favorite/map").buildUpon();
		builder.appendQueryParameter("loginUserID", loginUserId);
		builder.appendQueryParameter("lat", String.valueOf(lat));
		// The longitude is sent under the key "lng", not "lon".
		builder.appendQueryParameter("lng", String.valueOf(lon));
		builder.appendQueryParameter("status", String.valueOf(status));
		return builder.toString();
	}

	/**
	 * Returns the field itself, so the values set in the constructor are the ones sent.
	 */
	@Override
	protected Map<String, String> getParams() {
		return params;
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
			SummaryPage response = new SummaryPage(json);
			listener.onResponse(response);
		} catch (JSONException e) {
			deliverError(new VolleyError(e));
		}
	}

}
