package jp.co.zennoro.cafesnap.request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginUser;

/**
 * 投稿を削除するAPIを呼び出す。
 */
public class ContributionDeleteRequest extends ApiRequest {

    private Map<String, String> params = new HashMap<>();
    private b.a.b.n.b_2<JSONObject> listener;

    public ContributionDeleteRequest(LoginUser loginUser,
                                     int contributionId,
                                     b.a.b.n.b_2<JSONObject> listener,
                                     b.a.b.n.a_2 errorListener) {
        // The URL is built from ServerUrls.getApiBaseUrl() rather than the inherited baseUrl
        // field.
        super(1, ServerUrls.getApiBaseUrl() + "/contribution/delete", errorListener);
        this.listener = listener;

        // loginUser must be non-null, because its id and token are read here.
        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        params.put("contributionID", Integer.toString(contributionId));
    }

    @Override
    protected Map<String, String> D() throws b.a.b.a_2 {
        return params;
    }

    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response) {

        // Malformed JSON is logged and yields null.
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
        // The listener gets the raw JSONObject, and no success field is checked here.
        listener.a(response);
    }
}
