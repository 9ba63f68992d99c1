package jp.co.zennoro.cafesnap.request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.util.LoginUser;

/**
 * Sets or clears the like on one contribution for the logged-in user.
 */
public class ContributionLikeRequest extends ApiRequest {

    private Map<String, String> params = new HashMap<>();
    private b.a.b.n.b_2<JSONObject> listener;

    public ContributionLikeRequest(LoginUser loginUser,
                                   int contributionId,
                                   boolean isFavorite,
                                   b.a.b.n.b_2<JSONObject> listener,
                                   b.a.b.n.a_2 errorListener) {
        super(1, baseUrl + "/contribution/like", errorListener);
        this.listener = listener;

        // loginUser must be non-null. Its id and token are read once here, so a later change to
        // loginUser does not reach this request.
        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        params.put("contributionID", Integer.toString(contributionId));

        if (isFavorite) {
            // お気に入りON
            params.put("status", "1");
        } else {
            // お気に入りOFF
            params.put("status", "0");
        }
    }

    @Override
    protected Map<String, String> D() throws b.a.b.a_2 {
        // Returns the map filled in the constructor, not a copy.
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
        // The listener receives the raw JSONObject without any field checks.
        listener.a(response);
    }
}
