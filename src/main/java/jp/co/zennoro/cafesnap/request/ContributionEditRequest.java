/*
 * Sends an edited message for one contribution as a POST to /contribution/edit and reports the
 * server's answer as a HashTagResponse. The constructor fills a form-parameter map with the user's
 * id and access token, the contribution id and the new text. getParams hands that map back
 * unchanged. Once the body parses as JSON, deliverResponse builds the HashTagResponse.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.HashTagResponse;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

public class ContributionEditRequest extends ApiRequest {
    private Response.Listener<HashTagResponse> listener;
    /**
     * Built once in the constructor, and getParams returns this same instance on every call.
     */
    private Map<String, String> params;

    public ContributionEditRequest(LoginUser loginUser, String message,
                                         Integer contributionId,
                                         Response.Listener<HashTagResponse> listener,
                                         Response.ErrorListener errorListener) {
        super(1, baseUrl + "/contribution/edit", errorListener);

        params = new HashMap<>();
        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        // contributionId is a boxed Integer, so a null value throws NullPointerException here;
        // loginUser must also be non-null.
        params.put("contributionID", contributionId.toString());
        params.put("message", message);

        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(new JSONObject(new String(response.data)),
                    getCacheEntry());
        } catch (JSONException e) {
            // A body that is not JSON is printed as a stack trace rather than sent to Logger, then
            // returned as a ParseError.
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // A response that HashTagResponse cannot read is wrapped in VolleyError and handed to p. In
        // that case the listener is not called.
        try {
            listener.onResponse(new HashTagResponse(response));
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }
}
