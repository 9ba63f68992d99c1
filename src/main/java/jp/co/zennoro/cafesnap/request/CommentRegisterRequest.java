package jp.co.zennoro.cafesnap.request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.RecordPage;
import jp.co.zennoro.cafesnap.util.LoginUser;

/**
 * Posts a comment on one contribution and hands the reply to the listener as a RecordPage.
 */
public class CommentRegisterRequest extends ApiRequest {

    private Map<String, String> params = new HashMap<>();
    private b.a.b.n.b_2<RecordPage> listener;

    public CommentRegisterRequest(LoginUser loginUser,
                                  String comment,
                                  int contributionId,
                                  b.a.b.n.b_2<RecordPage> listener,
                                  b.a.b.n.a_2 errorListener) {
        super(1, baseUrl + "/comment/register", errorListener);
        this.listener = listener;

        // loginUser must be non-null. The comment text is sent exactly as given, with no trimming
        // or length check here.
        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        params.put("contributionID", Integer.toString(contributionId));
        params.put("comment", comment);
    }

    @Override
    protected Map<String, String> D() {
        return params;
    }

    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response) {

        // Malformed JSON prints a stack trace and yields null.
        try {
            String jsonString = new String(response.b);
            JSONObject json = new JSONObject(jsonString);

            return b.a.b.n.c(json, z());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void s(JSONObject response) {
        // If RecordPage cannot read the reply, it goes to p, so the listener is only called with a
        // fully built page.
        try {
            RecordPage records = new RecordPage(response);
            listener.a(records);
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
