/*
 * Posts a favorite status for a store on behalf of the login user and passes the JSON reply to the
 * listener unchanged. The user ID, token, store ID (sent as cafeID) and status are stored as form
 * parameters at construction and returned by getParams.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入りの登録、更新
 */
public class StoreFavoriteRequest extends ApiRequest {

    private Response.Listener<JSONObject> listener;

    private Map<String, String> params = new HashMap<String, String>();

    public StoreFavoriteRequest(LoginUser loginUser, int storeId, int status,
                                Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        super(Request.Method.POST, ServerUrls.getApiBaseUrl() + "/store/favorite", errorListener);
        this.listener = listener;
        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        // Numbers go out as decimal strings, e.g. storeId 12 and status 1 become "12" and "1".
        params.put("cafeID", Integer.toString(storeId));
        params.put("status", String.valueOf(status));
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
            // Writes the trace to standard error instead of logging through Logger; the error
            // listener then receives a ParseError.
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject jsonObject) {
        // No conversion: the listener gets the parsed JSONObject directly.
        listener.onResponse(jsonObject);
    }

}
