/*
 * Posts a cafe's list of equipment ids to /store/equipment/update together with the user's id and
 * token. The constructor fills the form map, numbering the ids as indexed keys, and getParams
 * returns that map. The JSON reply is handed to the listener as is, without further conversion.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

public class EquipmentUpdateRequest extends ApiRequest {
    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;

    public EquipmentUpdateRequest(LoginUser loginUser, String cafeId,
            List<String> items, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(1, baseUrl + "/store/equipment/update", errorListener);

        params = new HashMap<>();
        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        // Writes into params, so it must run after the map is created above.
        addIfPresent("cafeID", cafeId);
        // Keys come out in list order; e.g. ["3","7"] gives equipmentIDs[0]=3 and
        // equipmentIDs[1]=7. An empty list adds no keys, and items must be non-null.
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            params.put("equipmentIDs" + "[" + i + "]", item);
        }
        this.listener = listener;
    }

    // Skips empty values and the "not selected" placeholder
    private void addIfPresent(String key, CharSequence value) {
        if (TextUtils.isEmpty(value) || TextUtils.equals("未選択", value)) {
            return;
        }
        params.put(key, value.toString());
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(
                    new JSONObject(new String(response.data)),
                    getCacheEntry());
        } catch (JSONException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // The caller receives the raw reply and reads its fields itself; nothing here checks the
        // reply's content.
        listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }
}
