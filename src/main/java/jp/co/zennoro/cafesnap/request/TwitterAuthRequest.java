package jp.co.zennoro.cafesnap.request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;
import jp.co.zennoro.cafesnap.util.Logger;

public class TwitterAuthRequest extends ApiRequest {
    private b.a.b.n.b_2 listener;
    private Map<String, String> params;

    /**
     * token goes out as "oauth_token" and optoken as "oauth_token_secret". Both are put even if
     * null.
     */
    public TwitterAuthRequest(String token, String optoken, b.a.b.n.b_2 listener, b.a.b.n.a_2 errorListener) {
        super(1, ServerUrls.getApiBaseUrl() + "/auth/twitter", errorListener);
        this.listener = listener;
        this.params = new HashMap<>();
        params.put("oauth_token", token);
        params.put("oauth_token_secret", optoken);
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
     * All four keys must be present in the reply. A missing one throws JSONException, so no
     * LoginUser reaches the listener and p is called instead. The raw-typed listener receives it
     * as an Object.
     */
    @Override
    protected void s(JSONObject response) {
        try {
            LoginUser loginUser = new LoginUser();
            loginUser.setUserId(response.getString("userID"));
            loginUser.setAccessToken(response.getString("token"));
            loginUser.setRefreshToken(response.getString("snsUserName"));
            loginUser.setLoginId(response.getString("snsProfileImage"));

            listener.a(loginUser);
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
