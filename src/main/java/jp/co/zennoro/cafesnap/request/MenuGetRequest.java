/*
 * Fetches one menu entry by id and hands it over as a MenuPage. The id becomes the last URL path
 * segment through a static helper evaluated inside the super(...) call. The reply is parsed into a
 * JSONObject and then into a MenuPage, with mapping failures sent to deliverError.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.MenuPage;
import jp.co.zennoro.cafesnap.util.Logger;

public class MenuGetRequest extends ApiRequest {

    /**
     * Raw type: the listener receives a MenuPage, so it must be written for that type, or delivery
     * fails with a ClassCastException.
     */
    private Response.Listener listener;

    /**
     * categoryId becomes the last path segment, so 8 gives .../menu/get/8.
     */
    public MenuGetRequest (int categoryId, Response.Listener listener, Response.ErrorListener errorListener) {
        super(0, buildUrl(categoryId), errorListener);
        this.listener = listener;
    }

    private static String buildUrl (int id) {

        Uri.Builder builder = Uri.parse(baseUrl + "/menu/get/" + id).buildUpon();

        return builder.toString();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        // Malformed JSON is logged and yields a parse error response.
        try {
            String jsonString = new String(response.data);
            JSONObject json = new JSONObject(jsonString);

            return Response.success(json, getCacheEntry());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {

        try {
            // Shares the /menu/get/ path with MenuDetailRequest but maps to MenuPage rather than
            // SummaryListResponse.
            MenuPage page = new MenuPage(response);
            listener.onResponse(page);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
