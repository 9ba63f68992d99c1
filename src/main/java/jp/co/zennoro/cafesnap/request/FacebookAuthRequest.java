/*
 * Exchanges a Facebook access token for an app login with a POST to /auth/facebook, whose base
 * comes from ServerUrls at construction time. The token goes into the form map that getParams
 * returns. deliverResponse reads the JSON reply into a LoginUser holding the user id, the app
 * token and the profile image URL, and that object is what the listener receives.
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

public class FacebookAuthRequest extends ApiRequest {
    /**
     * A raw Listener, so the compiler checks nothing here; the caller's listener must accept a
     * LoginUser.
     */
    private Response.Listener listener;
    private Map<String, String> params;

    public FacebookAuthRequest(String token, Response.Listener listener, Response.ErrorListener errorListener) {
        super(1, ServerUrls.getApiBaseUrl() + "/auth/facebook", errorListener);
        this.listener = listener;
        params = new HashMap<>();
        params.put("access_token", token);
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
            // getString throws when a key is missing, so userID, token and snsProfileImage must
            // all be present. Otherwise the partly filled LoginUser is dropped and the error goes
            // to deliverError.
            loginUser.setUserId(response.getString("userID"));
            loginUser.setAccessToken(response.getString("token"));
            loginUser.setSnsProfileImageUrl(response.getString("snsProfileImage"));

            listener.onResponse(loginUser);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
