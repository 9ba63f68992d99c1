/*
 * Posts a follow or unfollow action chosen by type and passes the server's JSON reply straight to
 * the listener. Type 0 selects the register endpoint with followUserID, and type 1 selects the
 * delete endpoint with releaseUserID. Both send the login user's ID and token as form parameters
 * through getParams.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * フォローするリクエスト
 */
public class FollowRequest extends ApiRequest {

    /**
     * Declared without a type argument; the constructor stores a Listener of JSONObject.
     */
    private Response.Listener listener;

    private Map<String, String> params = new HashMap<String, String>();

    public FollowRequest(LoginUser loginUser, String targetUserId, int type,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, buildFollowUrl(type), errorListener);
        this.listener = listener;
        params.put("loginUserID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        // A type other than 0 or 1 adds no target user parameter, leaving only the login ID and
        // token.
        switch (type) {
            case 0: // フォロー
                params.put("followUserID", targetUserId);
                break;
            case 1: // フォロー解除
                params.put("releaseUserID", targetUserId);
                break;
        }
    }

    /**
     * Example: type 0 gives base + "/follower/register" and type 1 gives base +
     * "/follower/delete".
     */
    private static String buildFollowUrl(int type) {
        Uri.Builder uriBuilder = new Uri.Builder();
        switch (type) {
            case 0: // フォロー
                uriBuilder = Uri.parse(baseUrl + "/follower/register").buildUpon();
                break;
            case 1: // フォロー解除
                uriBuilder = Uri.parse(baseUrl + "/follower/delete").buildUpon();
                break;
        }
        return uriBuilder.toString();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        try {
            // Decoded with the platform default charset before JSON parsing.
            String jsonString = new String(response.data);
            return Response.success(new JSONObject(jsonString), getCacheEntry());

        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            // A parse error response means deliverResponse is never reached for this body.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject o) {
        // No conversion: the listener receives the parsed JSONObject as is.
        listener.onResponse(o);
    }

}
