package jp.co.zennoro.cafesnap.request;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.util.Logger;

public class ContributionDetailRequest extends ApiRequest {
    private b.a.b.n.b_2<Contribution> listener;

    public ContributionDetailRequest(int contributionId, String loginUserId,
            b.a.b.n.b_2<Contribution> listener, b.a.b.n.a_2 errorListener) {
        super(0, buildDetailUrl(contributionId, loginUserId), errorListener);
        this.listener = listener;
    }

    private static String buildDetailUrl(int contributionId, String loginUserId) {
        // The contribution id is part of the path: 42 gives ".../contribution/detail/42".
        Uri.Builder builder = Uri.parse(baseUrl + "/contribution/detail/" + contributionId)
                .buildUpon();

        // Only null skips loginUserID. An empty string is still sent as "loginUserID=", unlike the
        // requests that test with TextUtils.isEmpty.
        if(loginUserId != null) {
            builder.appendQueryParameter("loginUserID", loginUserId);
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
            listener.a(new Contribution(response));
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
