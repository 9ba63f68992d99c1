/*
 * Fetches one official notification by numeric id and hands it over as a ShopWrapper. The id is
 * appended to the path in the constructor. parseNetworkResponse turns the reply into a JSONObject,
 * and deliverResponse builds the ShopWrapper, sending a JSONException to deliverError.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.ShopWrapper;
import jp.co.zennoro.cafesnap.util.Logger;

public class OfficialNotificationByIdRequest extends ApiRequest {

    private Response.Listener<ShopWrapper> listener;

    public OfficialNotificationByIdRequest(int id,
                    Response.Listener<ShopWrapper> listener,
                    Response.ErrorListener errorListener) {
        // The id is joined as decimal text, so 3 gives baseUrl + "/notification/get/official/3";
        // OfficialNotificationRequest uses the same path without the id.
        super(0, baseUrl + "/notification/get/official/" + id, errorListener);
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
            // A JSONException from ShopWrapper leaves the listener uncalled; the error listener
            // receives the wrapped exception.
            ShopWrapper noticePage = new ShopWrapper(response);
            listener.onResponse(noticePage);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
