/*
 * Loads one contribution by id with a GET request and delivers it as a Contribution. The URL is
 * built before the super constructor runs, and the body is parsed into a JSONObject in
 * parseNetworkResponse. deliverResponse then converts that object. A JSONException at either step
 * goes down the error path instead of reaching the success listener.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.util.Logger;

public class ContributionDetailRequest extends ApiRequest {
    private Response.Listener<Contribution> listener;

    public ContributionDetailRequest(int contributionId, String loginUserId,
            Response.Listener<Contribution> listener, Response.ErrorListener errorListener) {
        super(0, buildDetailUrl(contributionId, loginUserId), errorListener);
        this.listener = listener;
    }

    private static String buildDetailUrl(int contributionId, String loginUserId) {
        Uri.Builder builder = Uri.parse(baseUrl + "/contribution/detail/" + contributionId)
                .buildUpon();

        // Only null skips the parameter; an empty string still adds loginUserID with an empty
        // value, unlike the TextUtils.isEmpty checks used for other optional ids.
        if(loginUserId != null) {
            builder.appendQueryParameter("loginUserID", loginUserId);
        }

        return builder.toString();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(
                    new JSONObject(new String(response.data)), getCacheEntry());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            listener.onResponse(new Contribution(response));
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
