/*
 * Fetches a cafe's equipment entries for editing and delivers them as a list of strings taken from
 * the "records" array of the JSON reply. The constructor fixes the URL, parseNetworkResponse turns
 * the body into a JSONObject, and deliverResponse unpacks the array for the listener.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentListRequest extends ApiRequest {

	private Response.Listener<List> listener;

	public EquipmentListRequest(int cafeId,
			Response.Listener<List> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, buildEquipmentsUrl(cafeId), errorListener);
		this.listener = listener;
	}

	/**
	 * cafeId becomes a path segment, not a query parameter, and is not range-checked, so 0 gives a
	 * URL ending in /equipments-for-edit/0.
	 */
	private static String buildEquipmentsUrl(int cafeId) {
		Uri.Builder builder = Uri.parse(
				baseUrl + "/store/equipments-for-edit/" + cafeId)
				.buildUpon();
		return builder.toString();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		JSONObject json;
		try {
			json = new JSONObject(new String(response.data));
		} catch (JSONException e) {
			// Here the parse failure is printed with printStackTrace instead of going through
			// Logger; the caller still gets a ParseError.
			e.printStackTrace();
			return Response.error(new ParseError(e));
		}
		return Response.success(json, getCacheEntry());
	}

	@Override
	protected void deliverResponse(JSONObject json) {
		try {
			// A missing "records" key throws and goes to the error listener. An empty array
			// delivers an empty list.
			JSONArray jsonArray = json.getJSONArray("records");
			List list = new ArrayList<String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(jsonArray.getString(i));
			}
			listener.onResponse(list);
		} catch (JSONException e) {
			deliverError(new VolleyError(e));
		}
	}

}
