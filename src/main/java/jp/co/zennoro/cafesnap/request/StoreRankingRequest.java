/*
 * Fetches the contribution ranking for one cafe and delivers it as an ItemListResponse. The
 * viewer's id is added when a user is logged in. The constructor fixes the URL, and the reply is
 * parsed to JSON and then converted on delivery.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.net.Uri.Builder;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.ItemListResponse;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreRankingRequest extends ApiRequest {

	private Response.Listener<ItemListResponse> listener;

	public StoreRankingRequest(int cafeId, LoginUser loginUser,
			Response.Listener<ItemListResponse> listener, Response.ErrorListener errorListener) {
		super(Method.GET, buildStoreRankingUrl(cafeId, loginUser), errorListener);
		this.listener = listener;
	}

	/**
	 * cafeID is always sent, even 0. A null loginUser just leaves loginUserID out.
	 */
	private static String buildStoreRankingUrl(int cafeId, LoginUser loginUser) {
		Builder builder = Uri.parse(baseUrl + "/ranking/store/contribution").buildUpon();
		builder.appendQueryParameter("cafeID", String.valueOf(cafeId));
		if (loginUser != null) {
			builder.appendQueryParameter("loginUserID", loginUser.getUserId());
		}
		return builder.toString();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		JSONObject json;
		try {
			json = new JSONObject(new String(response.data));
		} catch (JSONException e) {
			// A parse failure here is not logged; it goes straight to the error listener as a
			// ParseError.
			return Response.error(new ParseError(e));
		}
		return Response.success(json, getCacheEntry());
	}

	@Override
	protected void deliverResponse(JSONObject json) {
		try {
			// If ItemListResponse throws JSONException, deliverError routes it to the error
			// listener.
			ItemListResponse response = new ItemListResponse(json);
			listener.onResponse(response);
		} catch (JSONException e) {
			deliverError(new VolleyError(e));
		}
	}
}
