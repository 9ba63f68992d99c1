/*
 * Exchanges a Twitter OAuth token and secret for an app login through a POST to /auth/twitter.
 * Both values go into the form map that getParams returns. deliverResponse reads the JSON reply
 * into a LoginUser with the user id, app token, SNS user name and profile image URL, then passes
 * it to the listener.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;
import jp.co.zennoro.cafesnap.util.Logger;

public class TwitterAuthRequest extends ApiRequest {
    /**
     * A raw Listener, so nothing is checked at compile time; the caller's listener must accept a
     * LoginUser.
     */
    private Response.Listener listener;
    private Map<String, String> params;

    public TwitterAuthRequest(String token, String optoken, Response.Listener listener, Response.ErrorListener errorListener) {
        super(1, ServerUrls.getApiBaseUrl() + "/auth/twitter", errorListener);
        this.listener = listener;
        this.params = new HashMap<>();
        // token is sent as oauth_token and optoken as oauth_token_secret.
        params.put("oauth_token", token);
        params.put("oauth_token_secret", optoken);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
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
            LoginUser loginUser = new LoginUser();
            // All four keys must be present; getString throws on the first missing one, the partly
            // filled LoginUser is dropped, and the listener is not called.
            loginUser.setUserId(response.getString("userID"));
            loginUser.setAccessToken(response.getString("token"));
            loginUser.setSnsUserName(response.getString("snsUserName"));
            loginUser.setSnsProfileImageUrl(response.getString("snsProfileImage"));

            listener.onResponse(loginUser);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
