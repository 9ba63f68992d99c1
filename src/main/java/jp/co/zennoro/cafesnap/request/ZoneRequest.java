/*
 * Fetches the summaries for one zone by id and delivers them as a SummaryListResponse. It follows
 * the same construct, parse and deliver sequence as the other GET request classes.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.net.Uri.Builder;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.SummaryListResponse;
import jp.co.zennoro.cafesnap.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoneRequest extends ApiRequest {

	private Response.Listener<SummaryListResponse> listener;

	public ZoneRequest(int zoneId, Response.Listener<SummaryListResponse> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, buildZoneUrl(zoneId), errorListener);
		this.listener = listener;
	}

	/**
	 * The zone id is the only variable part and sits in the path with no query string. The value
	 * is not checked, so 0 or negative ids are sent as they are.
	 */
	private static String buildZoneUrl(int zoneId) {
		Builder builder = Uri.parse(
				baseUrl + "/zones/" + zoneId)
				.buildUpon();
		return builder.toString();
	}

	/**
	 * Bodies that are not a JSON object are logged and returned as a ParseError.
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
			// If SummaryListResponse rejects the JSON, the error listener runs instead of the
			// success listener.
			SummaryListResponse response = new SummaryListResponse(json);
			listener.onResponse(response);
		} catch (JSONException e) {
			deliverError(new VolleyError(e));
		}
	}

}
