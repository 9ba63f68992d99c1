/*
 * Fetches one page of comments for a contribution with a GET request and hands it to the caller as
 * a RecordPage. The constructor builds the URL from the contribution id and an optional lastID
 * cursor. Volley then calls parseNetworkResponse to turn the body into a JSONObject and
 * deliverResponse to wrap it. A body that is not JSON fails in the first step, and one that
 * RecordPage rejects fails in the second.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.RecordPage;
import jp.co.zennoro.cafesnap.util.Logger;

public class CommentListRequest extends ApiRequest {
    private Response.Listener<RecordPage> listener;

    public CommentListRequest(int contributionId, String lastId,
            Response.Listener<RecordPage> listener, Response.ErrorListener errorListener) {
        super(0, buildCommentUrl(contributionId, lastId), errorListener);
        this.listener = listener;
    }

    /**
     * A null or empty lastId leaves the query off, so the first page is requested; e.g. id 12 and
     * lastId "40" give baseUrl/comment/get/12?lastID=40.
     */
    private static String buildCommentUrl(int contributionId, String lastId) {
        Uri.Builder builder = Uri.parse(baseUrl + "/comment/get/" + contributionId).buildUpon();
        if(!TextUtils.isEmpty(lastId)) {
            builder.appendQueryParameter("lastID", lastId);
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
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            // RecordPage is built here rather than in parseNetworkResponse, so its JSONException
            // has to be turned into a VolleyError by hand.
            listener.onResponse(new RecordPage(response));
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
