package jp.co.zennoro.cafesnap.request;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

/**
 * Sends one cafe's equipment list. All form fields are built once in the constructor and do not
 * change afterwards.
 */
public class EquipmentUpdateRequest extends ApiRequest {
    private b.a.b.n.b_2<JSONObject> listener;
    private Map<String, String> params;

    public EquipmentUpdateRequest(LoginUser loginUser, String cafeId,
            List<String> items, b.a.b.n.b_2<JSONObject> listener,
            b.a.b.n.a_2 errorListener) {
        super(1, baseUrl + "/store/equipment/update", errorListener);

        params = new HashMap<>();
        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        // cafeID is left out entirely when it is empty or the placeholder. It is never sent as a
        // blank value.
        addIfPresent("cafeID", cafeId);
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            // Items go out as indexed keys: ["3","8"] gives "equipmentIDs[0]"=3 and
            // "equipmentIDs[1]"=8. An empty list sends no equipment keys.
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
    protected Map<String, String> D() throws b.a.b.a_2 {
        return params;
    }

    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response) {
        try {
            return b.a.b.n.c(
                    new JSONObject(new String(response.b)),
                    z());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void s(JSONObject response) {
        listener.a(response);
    }

    @Override
    public void p(b.a.b.s error) {
        super.p(error);
    }
}
