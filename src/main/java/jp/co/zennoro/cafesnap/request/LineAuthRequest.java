package jp.co.zennoro.cafesnap.request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginUser;

/**
 * Posts a LINE access token to /auth/line and builds a LoginUser from the reply.
 */
public class LineAuthRequest extends ApiRequest {

    private Map<String, String> params = new HashMap<>();
    private b.a.b.n.b_2 listener;

    public LineAuthRequest(String accessToken,
                           b.a.b.n.b_2 listener,
                           b.a.b.n.a_2 errorListener) {
        super(1, baseUrl + "/auth/line", errorListener);

        this.listener = listener;
        // accessToken is sent under access_token exactly as given.
        params.put("access_token", accessToken);
    }

    @Override
    protected Map<String, String> D() {
        return params;
    }

    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response) {

        // Malformed JSON is logged and yields null.
        try {
            String jsonString = new String(response.b);
            JSONObject json = new JSONObject(jsonString);

            return b.a.b.n.c(json, z());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
        }

        return null;
    }

    @Override
    protected void s(JSONObject response) {
        // userID, token and snsProfileImage must all be present as strings. getString throws on a
        // missing key, and that failure goes to p instead of the listener.
        try {
            LoginUser info = new LoginUser();
            info.setUserId(response.getString("userID"));
            info.setAccessToken(response.getString("token"));
            info.setLoginId(response.getString("snsProfileImage"));

           listener.a(info);
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
