package jp.co.zennoro.cafesnap.request;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.ContributionList;

public class ContributionRankingRequest extends ApiRequest {
    private b.a.b.n.b_2<ContributionList> listener;

    public ContributionRankingRequest(b.a.b.n.b_2<ContributionList> listener,
            b.a.b.n.a_2 errorListener) {
        super(0, baseUrl + "/ranking/contribution/like", errorListener);
        this.listener = listener;
    }

    /**
     * On malformed JSON the exception is neither logged nor printed, and null is returned.
     */
    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response) {
        try {
            return b.a.b.n.c(
                    new JSONObject(new String(response.b)), z());
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected void s(JSONObject response) {
        // A ContributionList parse error is wrapped and passed to p, and the listener is not
        // called.
        try {
            listener.a(new ContributionList(response));
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
