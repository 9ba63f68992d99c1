/*
 * Sets or clears a user's like on a contribution and passes the server's raw JSON reply to the
 * listener. The constructor builds the form parameters, including a status flag taken from
 * isFavorite, and getParams returns that map. parseNetworkResponse only checks that the body is a
 * JSON object, and deliverResponse forwards it without building a model.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

public class ContributionLikeRequest extends ApiRequest {

    private Map<String, String> params = new HashMap<>();
    private Response.Listener<JSONObject> listener;

    public ContributionLikeRequest(LoginUser loginUser,
                                   int contributionId,
                                   boolean isFavorite,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        super(1, baseUrl + "/contribution/like", errorListener);
        this.listener = listener;

        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        params.put("contributionID", Integer.toString(contributionId));

        // status is always present and is either "1" or "0", so two calls with the same flag and
        // ids send the same parameters.
        if (isFavorite) {
            // お気に入りON
            params.put("status", "1");
        } else {
            // お気に入りOFF
            params.put("status", "0");
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        // Malformed JSON prints a stack trace and yields a parse error response.
        try {
            String jsonString = new String(response.data);
            JSONObject json = new JSONObject(jsonString);

            return Response.success(json, getCacheEntry());
        } catch (JSONException e) {
            // The stack trace goes to standard error, not to Logger.logError as in several of the
            // other requests.
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // No fields are checked, so every well-formed JSON object reaches onResponse and the
        // caller must read any result it needs from it.
        listener.onResponse(response);
    }
}
