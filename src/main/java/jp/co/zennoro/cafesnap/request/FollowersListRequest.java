/*
 * Fetches one page of the users a given user follows, or of that user's followers, and delivers it
 * as a UserSearchPage. buildFollowListUrl picks the path from type and adds the page number. The
 * constructor adds the login user's ID and token as form parameters when a login user is given.
 * The call is a POST, so those parameters travel in the body while the page stays in the URL.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import jp.co.zennoro.cafesnap.api.UserSearchPage;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * フォロー、フォロワーリストの取得
 */
public class FollowersListRequest extends ApiRequest {

    private Response.Listener<UserSearchPage> listener;

    private Map<String, String> params = new HashMap<String, String>();

    /**
     * コンストラクタ
     * @param type フォローとフォロワーの選択
     * @param userId ユーザーのID
     * @param loginUser ログインユーザー
     */
    public FollowersListRequest(int type, String userId, int page, LoginUser loginUser,
                                Response.Listener<UserSearchPage> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, buildFollowListUrl(type, userId, page), errorListener);
        // With a null login user the parameter map stays empty and the request is still sent.
        if (loginUser != null) {
            params.put("loginUserID", loginUser.getUserId());
            params.put("token", loginUser.getAccessToken());
        }
        this.listener = listener;
    }

    /**
     * フォロー、フォロワーリストの取得
     * @param type フォローとフォロワーの選択
     * @param userId ユーザーのID
     * @return リクエストURL
     */
    private static String buildFollowListUrl(int type, String userId, int page) {
        // Stays empty unless type is 0 or 1, in which case only a page query, if any, is added to
        // it.
        Uri.Builder uriBuilder = new Uri.Builder();

        switch (type) {
            case 0: // フォロー取得
                uriBuilder = Uri.parse(baseUrl + "/user/profile/followUsers/" + userId).buildUpon();
                break;
            case 1: // フォロワー取得
                uriBuilder = Uri.parse(baseUrl + "/user/profile/followedUsers/" + userId).buildUpon();
                break;
        }
        // Page 1 or lower sends no page parameter; e.g. type 1, userId "u1", page 3 gives base +
        // "/user/profile/followedUsers/u1?page=3".
        if (1 < page) {
            uriBuilder.appendQueryParameter("page", Integer.toString(page));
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
            String jsonString = new String(response.data);
            return Response.success(new JSONObject(jsonString), getCacheEntry());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            // Wraps the failure in a plain VolleyError rather than a ParseError, so the error
            // listener receives the base type here.
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject json) {
        try {
            listener.onResponse(new UserSearchPage(json));
        } catch (JSONException e) {
            // JSON that cannot form a UserSearchPage is sent to the error listener instead.
            deliverError(new VolleyError(e));
        }
    }
}
