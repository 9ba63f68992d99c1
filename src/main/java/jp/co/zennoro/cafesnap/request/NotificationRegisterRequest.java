package jp.co.zennoro.cafesnap.request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginUser;

/**
 * Registers deviceToken for the logged-in user at the Android-specific endpoint.
 */
public class NotificationRegisterRequest extends ApiRequest {

    private Map<String, String> params = new HashMap<>();
    private b.a.b.n.b_2<JSONObject> listener;

    public NotificationRegisterRequest(LoginUser loginUser,
                                       String deviceToken,
                                       b.a.b.n.b_2<JSONObject> listener,
                                       b.a.b.n.a_2 errorListener) {
        super(1, baseUrl + "/notification/register/android", errorListener);
        this.listener = listener;

        // loginUser must be non-null. deviceToken is sent as given.
        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        params.put("deviceToken", deviceToken);
    }

    @Override
    protected Map<String, String> D() throws b.a.b.a_2 {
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
        // The listener gets the raw JSONObject with no field checks.
        listener.a(response);
    }
}
