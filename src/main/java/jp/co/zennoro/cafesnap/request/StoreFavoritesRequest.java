/*
 * Fetches a cafe's favorites list page by page and delivers it as a PagedRecordList. Paging uses
 * lastFavoriteID rather than lastID. Otherwise the construct, parse and deliver flow matches the
 * other GET requests here.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.net.Uri.Builder;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.PagedRecordList;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreFavoritesRequest extends ApiRequest {

	private Response.Listener<PagedRecordList> listener;

	public StoreFavoritesRequest(int cafeId, String lastFavoriteId, LoginUser loginUser,
			Response.Listener<PagedRecordList> listener, Response.ErrorListener errorListener) {
		super(Method.GET, buildStoreFavoritesUrl(cafeId, lastFavoriteId, loginUser), errorListener);
		this.listener = listener;
	}

	/**
	 * cafeID and loginUserID are always sent. loginUser is dereferenced without a null check, so
	 * it must be non-null or the constructor throws NullPointerException. For example, cafeId 5,
	 * an empty lastFavoriteId and user id "u1" give ?cafeID=5&loginUserID=u1.
	 */
	private static String buildStoreFavoritesUrl(int cafeId, String lastFavoriteId, LoginUser loginUser) {
		Builder builder = Uri.parse(baseUrl + "/store/favorite/get").buildUpon();
		builder.appendQueryParameter("cafeID", String.valueOf(cafeId));
		if (!TextUtils.isEmpty(lastFavoriteId))  {
			builder.appendQueryParameter("lastFavoriteID", lastFavoriteId);
		}
		builder.appendQueryParameter("loginUserID", loginUser.getUserId());
		return builder.toString();
	}

	/**
	 * Parse failures are logged and turned into a ParseError for the error listener.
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
			// If PagedRecordList throws JSONException, the error listener is called instead of the
			// success listener.
			PagedRecordList response = new PagedRecordList(json);
			listener.onResponse(response);
		} catch (JSONException e) {
			deliverError(new VolleyError(e));
		}
	}
}
