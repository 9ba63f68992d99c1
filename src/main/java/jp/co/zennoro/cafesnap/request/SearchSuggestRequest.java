/*
 * Asks the server for search suggestions matching a typed query and delivers them as a list of
 * strings. The query is sent as q only when it is non-empty. The JSON reply must hold a "records"
 * array, and its entries are copied in order into a new list before the listener is called once.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchSuggestRequest extends ApiRequest {
    private Response.Listener<List<String>> listener;

    public SearchSuggestRequest(String query, Response.Listener<List<String>> listener,
            Response.ErrorListener errorListener) {
        super(0, buildSuggestUrl(query), errorListener);
        this.listener = listener;
    }

    private static String buildSuggestUrl(String query) {
        Uri.Builder builder = Uri.parse(baseUrl + "/store/search/suggest").buildUpon();
        // A null or empty query sends the bare suggest URL with no q parameter.
        if(!TextUtils.isEmpty(query)) {
            builder.appendQueryParameter("q", query);
        }
        return builder.toString();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(
                    new JSONObject(new String(response.data)), getCacheEntry());
        } catch (JSONException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            // A missing records key, or an entry that getString cannot read, throws JSONException.
            // The list built so far is then dropped, so the listener never gets a partial result.
            // An empty array gives an empty list.
            JSONArray jsonArray = response.getJSONArray("records");
            List<String> result = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
            listener.onResponse(result);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
