/*
 * Fetches a store's recommended menu with a GET and delivers it as a MenuPage.
 * parseNetworkResponse turns the body into a JSONObject, and deliverResponse wraps it before
 * calling the listener.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.MenuPage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店のおすすめメニュー
 */
public final class StoreMenusRequest extends ApiRequest {

    private Response.Listener<MenuPage> listener;

    public StoreMenusRequest(int storeId, Response.Listener<MenuPage> listener,
                             Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildMenusUrl(storeId), errorListener);
        this.listener = listener;
    }

    private static String buildMenusUrl(int storeId) {
        // Example: storeId 7 gives base + "/store/menus/7"; parse and buildUpon add no parameters.
        return Uri.parse(baseUrl + "/store/menus/" + storeId).buildUpon().toString();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data);
            // Decoded with the platform default charset before JSON parsing.
            return Response.success(new JSONObject(jsonString), getCacheEntry());
        } catch (JSONException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject json) {
        try {
            // If the JSON cannot form a MenuPage, the catch below sends the failure to the error
            // listener.
            MenuPage response = new MenuPage(json);
            listener.onResponse(response);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }

}
