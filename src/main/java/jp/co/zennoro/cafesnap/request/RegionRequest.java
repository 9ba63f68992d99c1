/*
 * Fetches the region list with a GET of /region that has no parameters and delivers it as a
 * RecordListResponse. The body becomes a JSONObject in parseNetworkResponse, which logs and
 * returns a ParseError if the body is not JSON. deliverResponse converts the object and sends any
 * conversion failure to deliverError instead of the listener.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.RecordListResponse;
import jp.co.zennoro.cafesnap.util.Logger;

public class RegionRequest extends ApiRequest {
    private Response.Listener<RecordListResponse> listener;

    public RegionRequest(Response.Listener<RecordListResponse> listener, Response.ErrorListener errorListener) {
        super(0, baseUrl + "/region", errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(
                    new JSONObject(new String(response.data)),
                    getCacheEntry());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            listener.onResponse(new RecordListResponse(response));
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
