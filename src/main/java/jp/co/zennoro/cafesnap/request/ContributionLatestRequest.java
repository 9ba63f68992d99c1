package jp.co.zennoro.cafesnap.request;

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

    private b.a.b.n.b_2<PagedRecords> listener;

    public ContributionLatestRequest (String lastId,
                                      b.a.b.n.b_2<PagedRecords> listener,
                                      b.a.b.n.a_2 errorListener) {
        super(0, buildUrl(lastId), errorListener);
        this.listener = listener;
    }

    private static String buildUrl (String lastId) {
        Uri.Builder builder = Uri.parse(baseUrl + "/contribution/home/latest")
                .buildUpon();

        if (!TextUtils.isEmpty(lastId)) {
            builder.appendQueryParameter("lastID", lastId);
        }

        return builder.toString();
    }

    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response){

        // Malformed JSON is logged and yields null rather than an exception.
        try {
            String jsonString = new String(response.b);
            JSONObject json = new JSONObject(jsonString);

            return b.a.b.n.c(json, z());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
        }

        return null;
    }

    @Override
    protected void s(JSONObject response) {

        // If PagedRecords cannot read the body, the failure goes to p and the listener is never
        // called.
        try {
            PagedRecords records = new PagedRecords(response);
            listener.a(records);
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
