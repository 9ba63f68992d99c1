/*
 * Searches users by a text query and delivers one page of results as a UserListResponse. The
 * query, the optional viewer id and the optional page number go in the query string. Uri.Builder
 * percent-encodes them, so query text with spaces or non-ASCII characters arrives intact. The
 * reply is parsed to JSON and then converted on delivery.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.net.Uri.Builder;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.UserListResponse;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSearchRequest extends ApiRequest {

	private Response.Listener<UserListResponse> listener;

	public UserSearchRequest(String query, int page, LoginUser loginUser,
			Response.Listener<UserListResponse> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, buildUserSearchUrl(query, page, loginUser), errorListener);
		this.listener = listener;
	}

	private static String buildUserSearchUrl(String query, int page, LoginUser loginUser) {
		Builder builder = Uri.parse(baseUrl + "/user/search")
				.buildUpon();
		// q is always added; loginUserID only when a user is logged in (null when logged out).
		builder.appendQueryParameter("q", query);
		if (loginUser != null) {
			builder.appendQueryParameter("loginUserID", loginUser.getUserId());
		}

		// A page of 0 or less sends no page parameter, while page 3 adds page=3.
		if (page > 0) {
			builder.appendQueryParameter("page", Integer.toString(page));
		}

		return builder.toString();
	}

	/**
	 * Malformed replies are logged and become a ParseError for the error listener.
	 */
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
			// If UserListResponse throws JSONException, deliverError routes it to the error
			// listener.
			UserListResponse response = new UserListResponse(json);
			listener.onResponse(response);
		} catch (JSONException e) {
			deliverError(new VolleyError(e));
		}
	}

}
