/*
 * Registers a set of menu ids for a store on behalf of a logged-in user, naming the store by
 * cafeID, tmpID or both. The constructor builds the form parameters that getParams returns. The
 * reply is only checked to be a JSON object and reaches the listener unchanged.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

public class StoreMenuRegisterRequest extends ApiRequest {

    private Map<String, String> params = new HashMap<>();
    private Response.Listener<JSONObject> listener;

    public StoreMenuRegisterRequest(LoginUser loginUser,
                                    int cafeId,
                                    int tmpId,
                                    List<Integer> menuIds,
                                    Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        super(1, baseUrl + "/store/menu/register", errorListener);
        this.listener = listener;

        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());

        // Indexes follow list order, so [3, 9] gives menuIDs[0]=3 and menuIDs[1]=9; menuIds must
        // be non-null, and a null element throws at toString().
        if (!menuIds.isEmpty()) {
            for (int i = 0; i < menuIds.size(); ++i) {
                String id = menuIds.get(i).toString();
                params.put("menuIDs[" + i + "]", id);
            }
        }

        // Zero means absent for both ids: cafeId 12 with tmpId 0 sends only cafeID=12. When both
        // are zero, neither key is sent, leaving only the credentials and the menu ids.
        if (cafeId != 0) {
            params.put("cafeID", Integer.toString(cafeId));
        }
        if (tmpId != 0) {
            params.put("tmpID", Integer.toString(tmpId));
        }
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
        listener.onResponse(response);
    }
}
