/*
 * Posts edited store information from a FormFields object together with the login user's ID and
 * token. Each field goes through putIfPresent, so only filled fields that are not the unselected
 * placeholder reach the form parameters returned by getParams. The JSON reply is passed to the
 * listener unchanged.
 */
package jp.co.zennoro.cafesnap.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import jp.co.zennoro.cafesnap.request.model.FormFields;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店舗情報の更新
 */
public class StoreInfoUpdateRequest extends ApiRequest {

    private Response.Listener<JSONObject> listener;

    private Map<String, String> params = new HashMap<String, String>();

    public StoreInfoUpdateRequest(LoginUser loginUser, FormFields cafe,
                                  Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        super(Request.Method.POST, baseUrl + "/store/info/update", errorListener);
        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());

        // The keys are the names the server receives; note that the longitude goes out as "long"
        // and the opening hours as "openinghours".
        putIfPresent("cafeID", cafe.getCafeId());
        putIfPresent("name", cafe.getName());
        putIfPresent("introduction", cafe.getIntroduction());
        putIfPresent("tel", cafe.getTel());
        putIfPresent("areaName", cafe.getAreaName());
        putIfPresent("address", cafe.getAddress());
        putIfPresent("lat", cafe.getLat());
        putIfPresent("long", cafe.getLng());
        putIfPresent("recommendMenu", cafe.getRecommendMenu());
        putIfPresent("station", cafe.getStation());
        putIfPresent("breakPrice", cafe.getBreakPrice());
        putIfPresent("dayPrice", cafe.getDayPrice());
        putIfPresent("nightPrice", cafe.getNightPrice());
        putIfPresent("openinghours", cafe.getOpeningHours());
        putIfPresent("holiday", cafe.getHoliday());
        putIfPresent("category", cafe.getCategory());
        putIfPresent("recommendTime", cafe.getRecommendTime());
        putIfPresent("homepage", cafe.getHomepage());
        putIfPresent("onlineShop", cafe.getOnlineShop());
        putIfPresent("seat", cafe.getSeat());
        putIfPresent("note", cafe.getNote());
        putIfPresent("furigana", cafe.getFurigana());
        // Set after the parameters, but before the request can be queued, so the listener is in
        // place for delivery.
        this.listener = listener;
    }

    // 空の値と「未選択」は送信しない
    private void putIfPresent(String key, CharSequence value) {
        // Example: null, "" and "未選択" are skipped, while "10:00-18:00" is stored as that string
        // via toString.
        if (!TextUtils.isEmpty(value) && !TextUtils.equals("未選択", value)) {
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
            // Decoded with the platform default charset before JSON parsing.
            String jsonString = new String(response.data);
            return Response.success(new JSONObject(jsonString), getCacheEntry());
        } catch (JSONException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject jsonObject) {
        // The listener receives the parsed JSONObject with no conversion.
        listener.onResponse(jsonObject);
    }

    @Override
    public void deliverError(VolleyError error) {
        // Adds nothing; errors reach the error listener given to the constructor.
        super.deliverError(error);
    }
}
