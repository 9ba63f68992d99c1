/*
 * Fetches a user's profile with a GET and delivers it as a UserProfile, passing the viewer's id
 * when one is given. The constructor fixes the URL. parseNetworkResponse turns the body into a
 * JSONObject, and deliverResponse builds the profile for the listener.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.net.Uri.Builder;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import jp.co.zennoro.cafesnap.api.UserProfile;
import jp.co.zennoro.cafesnap.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileRequest extends ApiRequest {

	private Response.Listener<UserProfile> listener;

	private Map<String, String> params = new HashMap<String, String>();

	public UserProfileRequest(String userId, String loginUserId,
			Response.Listener<UserProfile> listener, Response.ErrorListener errorListener) {
		super(Method.GET, buildUserProfileUrl(userId, loginUserId), errorListener);
		this.listener = listener;
	}

	/**
	 * Only null leaves loginUserID out; an empty string is still sent as an empty value, unlike
	 * the TextUtils.isEmpty checks used elsewhere. For example, userId "42" and loginUserId "7"
	 * give baseUrl + "/user/profile/show/42?loginUserID=7".
	 */
	private static String buildUserProfileUrl(String userId, String loginUserId) {
		Builder builder = Uri.parse(baseUrl + "/user/profile/show/" + userId)
				.buildUpon();
		if (loginUserId != null) {
			builder.appendQueryParameter("loginUserID", loginUserId);
		}
		return builder.toString();
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return params;
	}

	/**
	 * Decodes the body with the default charset. Invalid JSON is logged and reported as a
	 * ParseError instead of reaching deliverResponse.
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
			// JSON that UserProfile rejects goes to the error listener, so the listener never sees a
			// half-built profile.
			UserProfile response = new UserProfile(json);
			listener.onResponse(response);
		} catch (JSONException e) {
			deliverError(new VolleyError(e));
		}
	}

}
