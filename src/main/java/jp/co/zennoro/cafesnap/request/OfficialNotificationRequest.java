/*
 * Fetches the list of official notifications and hands it over as a ShopTotalPage.
 * parseNetworkResponse turns the reply bytes into a JSONObject or a ParseError. deliverResponse
 * builds the ShopTotalPage and calls the listener, or passes a JSONException to deliverError.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.ShopTotalPage;
import jp.co.zennoro.cafesnap.util.Logger;

public class OfficialNotificationRequest extends ApiRequest {

    private Response.Listener<ShopTotalPage> listener;

    public OfficialNotificationRequest(Response.Listener<ShopTotalPage> listener,
                                Response.ErrorListener errorListener) {
        // Same prefix as OfficialNotificationByIdRequest, but with no id segment.
        super(0, baseUrl + "/notification/get/official", errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        // Malformed JSON is logged and yields a parse error response.
        try {
            // Decoded with the default charset, UTF-8 on Android; an empty body fails in the
            // JSONObject constructor and becomes a ParseError.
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
            ShopTotalPage noticePage = new ShopTotalPage(response);
            listener.onResponse(noticePage);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
