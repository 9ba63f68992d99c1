/*
 * Makes a GET of /ranking/contribution/like with no parameters and delivers the result as a
 * ContributionList. JSON parsing happens in parseNetworkResponse and conversion in
 * deliverResponse. Either failure goes to the error side, and unlike most of the other requests
 * here nothing is logged.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.ContributionList;

public class ContributionRankingRequest extends ApiRequest {
    private Response.Listener<ContributionList> listener;

    public ContributionRankingRequest(Response.Listener<ContributionList> listener,
            Response.ErrorListener errorListener) {
        super(0, baseUrl + "/ranking/contribution/like", errorListener);
        this.listener = listener;
    }

    /**
     * On malformed JSON a parse error response is returned.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(
                    new JSONObject(new String(response.data)), getCacheEntry());
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            // The listener only ever receives a fully built list; a JSONException from
            // ContributionList becomes a VolleyError instead.
            listener.onResponse(new ContributionList(response));
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
