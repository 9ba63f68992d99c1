/*
 * Fetches one page of a user's cafes, either registered cafes or cafes under review, and delivers
 * it as a RankingPage. The type code only chooses the path, userId becomes the last path segment,
 * and page goes in the query string. The reply is parsed to JSON and then converted for the
 * listener.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.net.Uri.Builder;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.RankingPage;
import jp.co.zennoro.cafesnap.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCafesRequest extends ApiRequest {

	private Response.Listener<RankingPage> listener;

	public UserCafesRequest(int type, String userId, int page,
			Response.Listener<RankingPage> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, buildUserCafesUrl(type, userId, page), errorListener);
		this.listener = listener;
	}

	private static String buildUserCafesUrl(int type, String userId, int page) {
		String url;
		// Only type 1 selects reviewingCafes; 0 and every other value fall back to
		// registeredCafes, so type 5 behaves like type 0.
		switch(type) {
		case 0:
			url = baseUrl + "/user/profile/registeredCafes/";
			break;
		case 1:
			url = baseUrl + "/user/profile/reviewingCafes/";
			break;
		default:
			url = baseUrl + "/user/profile/registeredCafes/";
			break;
		}
		url += userId;
		Builder builder = Uri.parse(url).buildUpon();
		// page is always sent, even when 0 or negative. For example, type 1, user "abc" and page 2
		// give baseUrl + "/user/profile/reviewingCafes/abc?page=2".
		builder.appendQueryParameter("page", Integer.toString(page));
		return builder.toString();
	}

	/**
	 * Bad JSON is logged and surfaces as a ParseError to the error listener.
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
			RankingPage response = new RankingPage(json);
			listener.onResponse(response);
		} catch (JSONException e) {
			deliverError(new VolleyError(e));
		}
	}

}
