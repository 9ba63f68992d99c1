/*
 * Fetches, page by page, the users who liked one contribution and delivers them as a UserPage. The
 * contribution id is a path segment, lastID pages through results, and the viewer's id is added
 * when a user is logged in. The reply follows the same JSON-then-model path as the other request
 * classes.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.net.Uri.Builder;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.UserPage;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeUsersRequest extends ApiRequest {

	private Response.Listener<UserPage> listener;

	public LikeUsersRequest(int contributionId, String lastId, LoginUser loginUser,
			Response.Listener<UserPage> listener, Response.ErrorListener errorListener) {
		super(Method.GET, buildLikeUsersUrl(contributionId, lastId, loginUser), errorListener);
		this.listener = listener;
	}

	/**
	 * loginUser may be null, and then loginUserID is left out. For example, id 7, lastId "20" and
	 * a null user give baseUrl + "/like/users/get/7?lastID=20".
	 */
	private static String buildLikeUsersUrl(int contributionId, String lastId, LoginUser loginUser) {
		Builder builder = Uri.parse(baseUrl + "/like/users/get/" + contributionId)
				.buildUpon();
		if (!TextUtils.isEmpty(lastId)) {
			builder.appendQueryParameter("lastID", lastId);
		}
		if (loginUser != null) {
			builder.appendQueryParameter("loginUserID", loginUser.getUserId());
		}
		return builder.toString();
	}

	/**
	 * Invalid JSON is logged and becomes a ParseError, so only the error listener runs.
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
			// If UserPage throws JSONException, the error is delivered instead and the listener is
			// not called.
			UserPage response = new UserPage(json);
			listener.onResponse(response);
		} catch (JSONException e) {
			deliverError(new VolleyError(e));
		}
	}

}
