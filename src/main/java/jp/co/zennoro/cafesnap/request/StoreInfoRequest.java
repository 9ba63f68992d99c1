/*
 * Fetches a store's details with a GET and delivers them as a ShopDetail. The store ID forms the
 * last path segment, and a login user ID, when present, is added as the loginUserID query
 * parameter.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.ShopDetail;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店の詳細
 */
public final class StoreInfoRequest extends ApiRequest {

    private Response.Listener<ShopDetail> listener;

    public StoreInfoRequest(int storeId, String loginUserId, Response.Listener<ShopDetail> listener,
                            Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildStoreInfoUrl(storeId, loginUserId), errorListener);
        this.listener = listener;
    }

    /**
     * Example: storeId 7 and loginUserId "u1" give base + "/store/info/7?loginUserID=u1"; a null
     * or empty ID drops the parameter.
     */
    private static String buildStoreInfoUrl(int storeId, String loginUserId) {
        Uri.Builder uriBuilder = Uri.parse(baseUrl + "/store/info/" + storeId).buildUpon();
        if (!TextUtils.isEmpty(loginUserId)) {
            uriBuilder.appendQueryParameter("loginUserID", loginUserId);
        }
        return uriBuilder.toString();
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
        try {
            // A body that cannot form a ShopDetail makes the catch below report to the error
            // listener.
            ShopDetail response = new ShopDetail(jsonObject);
            listener.onResponse(response);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }

}
