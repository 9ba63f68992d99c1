/*
 * Sends a request to delete one contribution for a logged-in user and passes the raw JSON reply to
 * the caller. The constructor copies the user id, access token and contribution id into a
 * parameter map that getParams returns. parseNetworkResponse converts the reply bytes into a
 * JSONObject, and deliverResponse hands it over unchanged.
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

import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

/**
 * 投稿を削除するAPIを呼び出す。
 */
public class ContributionDeleteRequest extends ApiRequest {

    private Map<String, String> params = new HashMap<>();
    private Response.Listener<JSONObject> listener;

    public ContributionDeleteRequest(LoginUser loginUser,
                                     int contributionId,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        // Unlike the requests that use the inherited baseUrl, this one reads its endpoint root
        // from ServerUrls.getApiBaseUrl(), once, when the request is built.
        super(1, ServerUrls.getApiBaseUrl() + "/contribution/delete", errorListener);
        this.listener = listener;

        // loginUser must be non-null; its id and token are read now, so later changes to that
        // LoginUser object do not alter this request's parameters.
        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        params.put("contributionID", Integer.toString(contributionId));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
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
        // No model is built, so any well-formed JSON object counts as success here and the caller
        // has to inspect its contents.
        listener.onResponse(response);
    }
}
