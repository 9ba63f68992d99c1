/*
 * Fetches one page of the store list by GET from /store/get and delivers it as a ShopRankingPage.
 * The page number is always sent, and the login user id only when a user is given. The body is
 * parsed into JSON and converted in deliverResponse.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.ShopRankingPage;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;
import jp.co.zennoro.cafesnap.util.Logger;

public class StoreListRequest extends ApiRequest {
    private Response.Listener<ShopRankingPage> listener;

    public StoreListRequest(Response.Listener<ShopRankingPage> listener, Response.ErrorListener errorListener, int lastId, LoginUser loginUser) {
        super(0, buildStoreUrl(lastId, loginUser), errorListener);
        this.listener = listener;
    }

    private static String buildStoreUrl(int lastId, LoginUser loginUser) {
        Uri.Builder builder = Uri.parse(baseUrl + "/store/get").buildUpon();
        // lastId is sent under the page key, zero included; e.g. lastId 2 with no user gives
        // .../store/get?page=2.
        builder.appendQueryParameter("page", Integer.toString(lastId));

        if(loginUser != null) {
            builder.appendQueryParameter("loginUserID", loginUser.getUserId());
        }
        return builder.toString();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(
                    new JSONObject(new String(response.data)), getCacheEntry());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            // Invalid JSON here becomes a plain VolleyError rather than a ParseError, so an error
            // listener that tests for ParseError will not match it.
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            listener.onResponse(new ShopRankingPage(response));
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
