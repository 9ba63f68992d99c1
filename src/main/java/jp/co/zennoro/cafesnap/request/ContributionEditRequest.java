package jp.co.zennoro.cafesnap.request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.HashTagResponse;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

public class ContributionEditRequest extends ApiRequest {
    private b.a.b.n.b_2<HashTagResponse> listener;
    private Map<String, String> params;

    /**
     * contributionId must not be null, or toString() throws NullPointerException in the
     * constructor.
     */
    public ContributionEditRequest(LoginUser loginUser, String message,
                                         Integer contributionId,
                                         b.a.b.n.b_2<HashTagResponse> listener,
                                         b.a.b.n.a_2 errorListener) {
        super(1, baseUrl + "/contribution/edit", errorListener);

        params = new HashMap<>();
        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        params.put("contributionID", contributionId.toString());
        // message is stored as given, null or empty included. Nothing is trimmed or checked here.
        params.put("message", message);

        this.listener = listener;
    }

    @Override
    protected Map<String, String> D() throws b.a.b.a_2 {
        return params;
    }

    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response) {
        try {
            return b.a.b.n.c(new JSONObject(new String(response.b)),
                    z());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void s(JSONObject response) {
        // A response that HashTagResponse cannot read is wrapped in b.a.b.s and handed to p. In
        // that case the listener is not called.
        try {
            listener.a(new HashTagResponse(response));
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }

    @Override
    public void p(b.a.b.s error) {
        super.p(error);
    }
}
