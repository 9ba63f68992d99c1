/*
 * Fetches recommended users with a GET and delivers them as a UserDetailListPage. A login user,
 * when given, is identified by the loginUserID query parameter; parseNetworkResponse turns the
 * body into a JSONObject and deliverResponse wraps it.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.UserDetailListPage;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * おすすめユーザーの取得
 */
public class UserRecommendRequest extends ApiRequest {

    private Response.Listener<UserDetailListPage> listener;

    public UserRecommendRequest(LoginUser loginUser, Response.Listener<UserDetailListPage> listener,
                                Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildRecommendUrl(loginUser), errorListener);
        this.listener = listener;
    }

    /**
     * Example: a login user with ID "u1" gives base + "/user/recommend?loginUserID=u1"; a null
     * login user leaves the URL without a query.
     */
    private static String buildRecommendUrl(LoginUser loginUser) {
        Uri.Builder uriBuilder =
            Uri.parse(baseUrl + "/user/recommend").buildUpon();
        if (loginUser != null) {
            uriBuilder.appendQueryParameter("loginUserID", loginUser.getUserId());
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
            Logger.logError(e.getMessage());
            // A parse error response means deliverResponse is never reached for this body.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject json) {
        // Left null only when the constructor below throws, in which case the listener is not
        // called.
        UserDetailListPage pages = null;
        try {
            pages = new UserDetailListPage(json);
            listener.onResponse(pages);
        } catch (JSONException e) {
            // A body that cannot form a UserDetailListPage is reported to the error listener
            // instead.
            deliverError(new VolleyError(e));
        }
    }
}
