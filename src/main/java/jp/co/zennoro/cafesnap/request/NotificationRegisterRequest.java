/*
 * Registers this device's notification token for a logged-in user and passes the raw JSON reply to
 * the listener. The constructor fills the form parameters that getParams returns.
 * parseNetworkResponse only checks that the reply is a JSON object, and deliverResponse forwards
 * it unchanged.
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

import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

public class NotificationRegisterRequest extends ApiRequest {

    private Map<String, String> params = new HashMap<>();
    private Response.Listener<JSONObject> listener;

    public NotificationRegisterRequest(LoginUser loginUser,
                                       String deviceToken,
                                       Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        // The path ends in /android, so the platform is fixed by the URL rather than sent as a
        // parameter.
        super(1, baseUrl + "/notification/register/android", errorListener);
        this.listener = listener;

        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        // deviceToken is stored as given; a HashMap accepts a null value, so a null token is not
        // rejected here.
        params.put("deviceToken", deviceToken);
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
        // No fields are checked, so the caller must read whatever status it needs from the JSON
        // itself.
        listener.onResponse(response);
    }
}
