/*
 * Builds paged GET requests for contribution lists, filtered by user, region, hashtag, or cafe and
 * genre, and turns the JSON reply into an ItemPage. Each constructor calls one static URL builder
 * inside its super call, so the URL is fixed before the object exists. Volley then runs
 * parseNetworkResponse on a network thread to get a JSONObject, and deliverResponse converts that
 * to an ItemPage for the stored listener. Paging uses a lastID query parameter, not a page number.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.net.Uri.Builder;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.ItemPage;
import jp.co.zennoro.cafesnap.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ContributionListRequest extends ApiRequest {

	/**
	 * Receives only successful, fully parsed pages; failures go to the errorListener given to
	 * super.
	 */
	private Response.Listener<ItemPage> listener;

	public ContributionListRequest(String userId, String lastId, String loginUserId,
								   Response.Listener<ItemPage> listener, Response.ErrorListener errorListener) {
		super(Method.GET, buildUserContributionUrl(userId, lastId, loginUserId), errorListener);
		this.listener = listener;
	}

	/**
	 * The region and hashtag constructors differ only in the type of their third parameter. A
	 * literal null there can only match the hashtag overload, because an int cannot be null.
	 */
	public ContributionListRequest(String loginUserId, int lastId, int regionId,
			Response.Listener<ItemPage> listener, Response.ErrorListener errorListener) {
		super(Method.GET, buildRegionContributionUrl(loginUserId, lastId, regionId), errorListener);
		this.listener = listener;
	}

	public ContributionListRequest(String loginUserId, int lastId,
			String hashTag,
			Response.Listener<ItemPage> listener, Response.ErrorListener errorListener) {
		super(Method.GET, buildHashTagContributionUrl(loginUserId, lastId, hashTag), errorListener);
		this.listener = listener;
	}

	public ContributionListRequest(int cafeId, String genre, String lastId, String loginUserId,
			Response.Listener<ItemPage> listener, Response.ErrorListener errorListener) {
		super(Method.GET, buildCafeContributionUrl(cafeId, genre, lastId, loginUserId), errorListener);
		this.listener = listener;
	}

	/**
	 * Every filter is optional, so a non-positive cafeId and null or empty strings are left out.
	 * For example, cafeId 12, an empty genre, lastId "40" and a null loginUserId give baseUrl +
	 * "/contribution/get?cafeID=12&lastID=40".
	 */
	private static String buildCafeContributionUrl(int cafeId, String genre, String lastId, String loginUserId) {
		Builder builder = Uri.parse(baseUrl + "/contribution/get").buildUpon();
		if (cafeId > 0) {
			builder.appendQueryParameter("cafeID", Integer.toString(cafeId));
		}
		if (!TextUtils.isEmpty(genre)) {
			builder.appendQueryParameter("genre", genre);
		}
		if (!TextUtils.isEmpty(lastId)) {
			builder.appendQueryParameter("lastID", lastId);
		}
		if (!TextUtils.isEmpty(loginUserId)) {
			builder.appendQueryParameter("loginUserID", loginUserId);
		}

		return builder.toString();
	}

	/**
	 * Here lastId is an int, so 0 or less means the first page and no lastID is sent.
	 */
	private static String buildHashTagContributionUrl(String loginUserId, int lastId,
										   String hashTag) {
		Builder builder = Uri.parse(baseUrl + "/contribution/get/hashtag/filtered").buildUpon();
		if (!TextUtils.isEmpty(loginUserId)) {
			builder.appendQueryParameter("loginUserID", loginUserId);
		}

		if (lastId > 0) {
			builder.appendQueryParameter("lastID", Integer.toString(lastId));
		}

		if (!TextUtils.isEmpty(hashTag)) {
			builder.appendQueryParameter("hashTag", hashTag);
		}

		return builder.toString();
	}

	private static String buildRegionContributionUrl(String loginUserId, int lastId,
													 int regionId) {
		// This uses the same endpoint as the user and cafe builders; only the set of query
		// parameters tells the queries apart.
		Builder builder = Uri.parse(baseUrl + "/contribution/get").buildUpon();
		if (!TextUtils.isEmpty(loginUserId)) {
			builder.appendQueryParameter("loginUserID", loginUserId);
		}
		if (lastId > 0) {
			builder.appendQueryParameter("lastID", Integer.toString(lastId));
		}
		// regionID is always appended, so a regionId of 0 is sent as regionID=0.
		builder.appendQueryParameter("regionID", Integer.toString(regionId));
		return builder.toString();
	}

	private static String buildUserContributionUrl(String userId, String lastId,
			String loginUserId) {
		Builder builder = Uri.parse(baseUrl + "/contribution/get").buildUpon();
		if (!TextUtils.isEmpty(userId)) {
			builder.appendQueryParameter("userID", userId);
		}
		if (!TextUtils.isEmpty(lastId)) {
			builder.appendQueryParameter("lastID", lastId);
		}
		if (!TextUtils.isEmpty(loginUserId)) {
			builder.appendQueryParameter("loginUserID", loginUserId);
		}
		return builder.toString();
	}

	/**
	 * Decodes the body bytes with the platform default charset and does not read the headers.
	 * Malformed JSON is logged and returned as a ParseError, which Volley routes to the error
	 * listener. On success, the request's existing cache entry is attached, not one derived from
	 * this response.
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
			// If the ItemPage constructor throws JSONException, deliverError routes it to the
			// error listener, so the listener never receives a partly built page.
			ItemPage response = new ItemPage(json);
			listener.onResponse(response);
		} catch (JSONException e) {
			deliverError(new VolleyError(e));
		}
	}

}
