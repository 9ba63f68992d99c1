/*
 * Sends an access token to the /auth/line endpoint and turns the reply into a LoginUser. The token
 * travels as the access_token form parameter through getParams. The reply is parsed into a
 * JSONObject, and deliverResponse copies three string fields from it into a new LoginUser that is
 * passed to the listener.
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

import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

public class LineAuthRequest extends ApiRequest {

    private Map<String, String> params = new HashMap<>();
    /**
     * Raw type: onResponse is handed a LoginUser, so the listener supplied must be written for
     * LoginUser, or the call fails with a ClassCastException.
     */
    private Response.Listener listener;

    public LineAuthRequest(String accessToken,
                           Response.Listener listener,
                           Response.ErrorListener errorListener) {
        super(1, baseUrl + "/auth/line", errorListener);

        this.listener = listener;
        params.put("access_token", accessToken);
    }

    @Override
    protected Map<String, String> getParams() {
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
        // All three keys are required: getString throws JSONException when userID, token or
        // snsProfileImage is absent, and then no LoginUser is delivered and the error path runs
        // instead.
        try {
            LoginUser info = new LoginUser();
            info.setUserId(response.getString("userID"));
            info.setAccessToken(response.getString("token"));
            info.setSnsProfileImageUrl(response.getString("snsProfileImage"));

           listener.onResponse(info);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
