package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.RecordPage;
import jp.co.zennoro.cafesnap.util.Logger;

public class CommentListRequest extends ApiRequest {
    private b.a.b.n.b_2<RecordPage> listener;

    public CommentListRequest(int contributionId, String lastId,
            b.a.b.n.b_2<RecordPage> listener, b.a.b.n.a_2 errorListener) {
        super(0, buildCommentUrl(contributionId, lastId), errorListener);
        this.listener = listener;
    }

    private static String buildCommentUrl(int contributionId, String lastId) {
        // The contribution id goes in the path. lastId stays a string and is passed through
        // without being parsed.
        Uri.Builder builder = Uri.parse(baseUrl + "/comment/get/" + contributionId).buildUpon();
        // A null or empty lastId leaves out "lastID". Otherwise it is sent as given, e.g.
        // "?lastID=120".
        if(!TextUtils.isEmpty(lastId)) {
            builder.appendQueryParameter("lastID", lastId);
        }
        return builder.toString();
    }

    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response) {
        try {
            return b.a.b.n.c(
                    new JSONObject(new String(response.b)), z());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            return null;
        }
    }

    @Override
    protected void s(JSONObject response) {
        try {
            listener.a(new RecordPage(response));
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
