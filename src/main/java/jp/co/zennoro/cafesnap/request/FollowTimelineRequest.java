/*
 * POSTs the login user's id and token, an optional paging id and a list of user ids to the follow
 * timeline endpoint. The JSON reply is parsed into a SearchResponse for the listener. All form
 * fields are collected in the constructor into params, which Volley reads through getParams when
 * it builds the POST body.
 */
package jp.co.zennoro.cafesnap.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.zennoro.cafesnap.api.SearchResponse;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * フォローしてるユーザ達のコントリビューション記事を取得する
 *
 */
public final class FollowTimelineRequest extends ApiRequest {

	private Response.Listener<SearchResponse> listener;

	/**
	 * Written only in the constructor; getParams hands it back unchanged for every send.
	 */
	private Map<String, String> params = new HashMap<String, String>();

	public FollowTimelineRequest(String lastId, LoginUser loginUser, ArrayList<String> historyUserIds,
			Response.Listener<SearchResponse> listener, Response.ErrorListener errorListener) {
		super(Method.POST, baseUrl + "/contribution/home/follow", errorListener);
		this.listener = listener;
		// loginUser and historyUserIds must not be null. The token goes in the form fields, not
		// the URL.
		params.put("userID", loginUser.getUserId());
		params.put("token", loginUser.getAccessToken());
		if (!TextUtils.isEmpty(lastId)) {
			params.put("lastID", lastId);
		}
		// Each id becomes an indexed field: ["a","b"] yields historyUserIDs[0]=a and
		// historyUserIDs[1]=b. An empty list adds no fields.
		for (int i = 0; i < historyUserIds.size(); i++) {
			params.put("historyUserIDs[" + i + "]", historyUserIds.get(i));
		}
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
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
			// If SearchResponse throws JSONException, deliverError routes it to the error
			// listener.
			SearchResponse response = new SearchResponse(json);
			listener.onResponse(response);
		} catch (JSONException e) {
			deliverError(new VolleyError(e));
		}
	}

}
