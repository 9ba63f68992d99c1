/*
 * Fetches the genre categories and hands them to the caller as a NoticePage. parseNetworkResponse
 * turns the reply bytes into a JSONObject or a ParseError, and deliverResponse builds the
 * NoticePage from that object and calls the listener.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.NoticePage;
import jp.co.zennoro.cafesnap.util.Logger;

public class GenreCategoryRequest extends ApiRequest {

    private Response.Listener<NoticePage> listener;

    public GenreCategoryRequest(Response.Listener<NoticePage> listener,
                               Response.ErrorListener errorListener) {
        // The path is fixed and takes no parameters, so every instance requests the same URL.
        super(0, baseUrl + "/menu/genre_category", errorListener);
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
            // A JSONException while building the NoticePage is wrapped in a VolleyError, so the
            // error listener sees it and the success listener is not called.
            NoticePage noticePage = new NoticePage(response);
            listener.onResponse(noticePage);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }
}
