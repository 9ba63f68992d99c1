/*
 * Fetches one user's personal notifications and hands them over as a ShopListPage. The user id
 * goes into the URL path in the constructor. The reply is parsed into a JSONObject and then into a
 * ShopListPage, with a JSONException at that step sent to deliverError.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.ShopListPage;
import jp.co.zennoro.cafesnap.util.Logger;

public class PersonalNotificationRequest extends ApiRequest {

    private Response.Listener<ShopListPage> listener;

    public PersonalNotificationRequest(String userId,
                                       Response.Listener<ShopListPage> listener,
                                       Response.ErrorListener errorListener) {
        // userId is appended as is, without encoding, so "u1" gives baseUrl +
        // "/notification/get/personal/u1", and a null id puts the text "null" in the path.
        super(0, baseUrl + "/notification/get/personal/" + userId, errorListener);
        this.listener = listener;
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
            // If ShopListPage cannot be built, the listener is not called and the error listener
            // gets the wrapped exception.
            ShopListPage noticePage = new ShopListPage(response);
            listener.onResponse(noticePage);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
