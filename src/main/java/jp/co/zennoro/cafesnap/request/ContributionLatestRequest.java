/*
 * Loads the newest home-feed contributions, optionally with a lastID query parameter, and hands
 * them over as PagedRecords. buildUrl is evaluated inside the super(...) call, before the object
 * exists, so it has to be static and can use only its argument and baseUrl. A successful reply is
 * parsed into a JSONObject and then into PagedRecords; a JSONException during that mapping goes to
 * deliverError.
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

import jp.co.zennoro.cafesnap.api.PagedRecords;
import jp.co.zennoro.cafesnap.util.Logger;

/**
 * 新着投稿一覧APIを呼び出すリクエスト。
 */
public final class ContributionLatestRequest extends ApiRequest {

    private Response.Listener<PagedRecords> listener;

    public ContributionLatestRequest (String lastId,
                                      Response.Listener<PagedRecords> listener,
                                      Response.ErrorListener errorListener) {
        super(0, buildUrl(lastId), errorListener);
        this.listener = listener;
    }

    private static String buildUrl (String lastId) {
        Uri.Builder builder = Uri.parse(baseUrl + "/contribution/home/latest")
                .buildUpon();

        // Null and "" both skip the parameter. So null gives baseUrl +
        // "/contribution/home/latest", while "57" gives the same path plus "?lastID=57";
        // appendQueryParameter percent-encodes the value.
        if (!TextUtils.isEmpty(lastId)) {
            builder.appendQueryParameter("lastID", lastId);
        }

        return builder.toString();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response){

        // Malformed JSON is logged and yields a parse error response.
        try {
            String jsonString = new String(response.data);
            JSONObject json = new JSONObject(jsonString);

            return Response.success(json, getCacheEntry());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {

        try {
            PagedRecords records = new PagedRecords(response);
            listener.onResponse(records);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
