/*
 * Fetches the contributions a user has liked as a ContributionPage, paging with lastID. The URL is
 * built once in the constructor from optional userID and lastID query parameters. The reply is
 * parsed to JSON, then converted and passed to the listener; JSON errors go to the error listener.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.net.Uri.Builder;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.ContributionPage;
import jp.co.zennoro.cafesnap.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LikedContributionsRequest extends ApiRequest {

	private Response.Listener<ContributionPage> listener;

	public LikedContributionsRequest(String userId, String lastId,
			Response.Listener<ContributionPage> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, buildLikedContributionsUrl(userId, lastId), errorListener);
		this.listener = listener;
	}

	/**
	 * Both parameters are optional, and null or empty strings are dropped. Passing two nulls gives
	 * the bare baseUrl + "/contribution/liked".
	 */
	private static String buildLikedContributionsUrl(String userId, String lastId) {
		Builder builder = Uri.parse(baseUrl + "/contribution/liked").buildUpon();
		if (!TextUtils.isEmpty(userId)) {
			builder.appendQueryParameter("userID", userId);
		}
		if (!TextUtils.isEmpty(lastId)) {
			builder.appendQueryParameter("lastID", lastId);
		}
		return builder.toString();
	}

	/**
	 * Malformed bodies are logged and reported as a ParseError rather than delivered.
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
			// If ContributionPage rejects the JSON, deliverError routes the failure to the error
			// listener.
			ContributionPage response = new ContributionPage(json);
			listener.onResponse(response);
		} catch (JSONException e) {
			deliverError(new VolleyError(e));
		}
	}

}
