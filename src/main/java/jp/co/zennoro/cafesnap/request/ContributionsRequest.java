/*
 * Fetches one page of a user's contributions with a GET and delivers it as a ContributionListPage.
 * The URL ends in the user ID and carries lastId as the lastID query parameter when one is given.
 * The body becomes a JSONObject in parseNetworkResponse and is wrapped in deliverResponse.
 */
package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.ContributionListPage;
import jp.co.zennoro.cafesnap.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーの投稿一覧の取得
 */
public class ContributionsRequest extends ApiRequest {

    private Response.Listener<ContributionListPage> listener;

    public ContributionsRequest(String userId, String lastId,
                                Response.Listener<ContributionListPage> listener,
                                Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildContributionsUrl(userId, lastId), errorListener);
        this.listener = listener;
    }

    /**
     * Example: userId "u1" and lastId "99" give base + "/user/profile/contributions/u1?lastID=99";
     * a null or empty lastId drops the parameter. userId is concatenated into the path without
     * encoding.
     */
    private static String buildContributionsUrl(String userId, String lastId) {
        Uri.Builder uriBuilder = Uri.parse(baseUrl + "/user/profile/contributions/" + userId).buildUpon();
        if (!TextUtils.isEmpty(lastId)) {
            uriBuilder.appendQueryParameter("lastID", lastId);
        }
        return uriBuilder.toString();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decoded with the platform default charset.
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
        try {
            ContributionListPage page = new ContributionListPage(json);
            listener.onResponse(page);
        } catch (JSONException e) {
            // JSON that cannot form a ContributionListPage goes to the error listener.
            deliverError(new VolleyError(e));
        }
    }

}
