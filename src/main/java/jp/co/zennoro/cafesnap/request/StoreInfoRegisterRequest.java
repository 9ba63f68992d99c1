/*
 * Sends store details entered by a logged-in user, tied to a tmpID, as form parameters. The
 * constructor always adds userID, token and tmpID, adds each text field only when putOptionalParam
 * accepts it, and numbers the feature keys as equipmentIDs[i]. getParams returns the finished map.
 * The reply is only checked to be a JSON object and is passed unchanged to the listener.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

public class StoreInfoRegisterRequest extends ApiRequest {

    /**
     * Java runs field initializers before the constructor body, so the map already exists when the
     * constructor and putOptionalParam write into it.
     */
    private Map<String, String> params = new HashMap<>();
    private Response.Listener<JSONObject> listener;

    public StoreInfoRegisterRequest(LoginUser loginUser,
                                    String tmpId,
                                    CharSequence openingHours,
                                    CharSequence holiday,
                                    CharSequence recommendMenu,
                                    CharSequence station,
                                    CharSequence breakPrice,
                                    CharSequence dayPrice,
                                    CharSequence nightPrice,
                                    CharSequence recommendTime,
                                    CharSequence seat,
                                    CharSequence homepage,
                                    CharSequence onlineShop,
                                    CharSequence note,
                                    CharSequence furigana,
                                    List<String> featureKeys,
                                    Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        super(1, baseUrl + "/store/info/register", errorListener);
        this.listener = listener;

        // loginUser and featureKeys must be non-null. tmpId is stored as given.
        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        params.put("tmpID", tmpId);

        // The server key for openingHours is "openinghours" in lower case, unlike the parameter
        // name.
        putOptionalParam("openinghours", openingHours);
        putOptionalParam("holiday", holiday);
        putOptionalParam("recommendMenu", recommendMenu);
        putOptionalParam("station", station);
        putOptionalParam("breakPrice", breakPrice);
        putOptionalParam("dayPrice", dayPrice);
        putOptionalParam("nightPrice", nightPrice);
        putOptionalParam("recommendTime", recommendTime);
        putOptionalParam("seat", seat);
        putOptionalParam("homepage", homepage);
        putOptionalParam("onlineShop", onlineShop);
        putOptionalParam("note", note);
        putOptionalParam("furigana", furigana);

        // Keys follow list order: ["12", "7"] gives equipmentIDs[0]=12 and equipmentIDs[1]=7. An
        // empty list adds nothing, and a duplicate value is sent under two indexes.
        if (!featureKeys.isEmpty()) {
            for (int i = 0; i < featureKeys.size(); ++i) {
                String id = featureKeys.get(i);
                params.put("equipmentIDs[" + i + "]", id);
            }
        }
    }

    /**
     * Skips null, "" and the literal 未選択, so, for example, a seat value of 未選択 leaves the seat key
     * out entirely. Any other value, even "  ", is stored through toString().
     */
    private void putOptionalParam(String key, CharSequence value) {
        if (!TextUtils.isEmpty(value)
                && !TextUtils.equals("未選択", value)) {
            params.put(key, value.toString());
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        try {
            // Malformed JSON prints a stack trace and is reported as a parse error.
            String jsonString = new String(response.data);
            JSONObject json = new JSONObject(jsonString);

            return Response.success(json, getCacheEntry());
        } catch (JSONException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // No fields are checked, so any JSON object counts as success.
        listener.onResponse(response);
    }
}
