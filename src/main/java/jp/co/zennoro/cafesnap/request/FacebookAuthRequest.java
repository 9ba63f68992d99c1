package jp.co.zennoro.cafesnap.request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;
import jp.co.zennoro.cafesnap.util.Logger;

public class FacebookAuthRequest extends ApiRequest {
    private b.a.b.n.b_2 listener;
    private Map<String, String> params;

    /**
     * Posts the Facebook token as "access_token". The reply is turned into a LoginUser.
     */
    public FacebookAuthRequest(String token, b.a.b.n.b_2 listener, b.a.b.n.a_2 errorListener) {
        super(1, ServerUrls.getApiBaseUrl() + "/auth/facebook", errorListener);
        this.listener = listener;
        params = new HashMap<>();
        params.put("access_token", token);
    }

    @Override
    protected Map<String, String> D() {
        return params;
    }

    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response) {
        try {
            return b.a.b.n.c(
                    new JSONObject(new String(response.b)), z());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            return null;
        }
    }

    /**
     * userID, token and snsProfileImage must all be present. If any is missing, JSONException
     * skips the listener and p is called. The raw-typed listener receives the LoginUser as a plain
     * Object.
     */
    @Override
    protected void s(JSONObject response) {
        try {
            LoginUser loginUser = new LoginUser();
            loginUser.setUserId(response.getString("userID"));
            loginUser.setAccessToken(response.getString("token"));
            loginUser.setLoginId(response.getString("snsProfileImage"));

            listener.a(loginUser);
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
