package jp.co.zennoro.cafesnap.request;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.ShopListPage;
import jp.co.zennoro.cafesnap.util.Logger;

public class PersonalNotificationRequest extends ApiRequest {

    private b.a.b.n.b_2<ShopListPage> listener;

    public PersonalNotificationRequest(String userId,
                                       b.a.b.n.b_2<ShopListPage> listener,
                                       b.a.b.n.a_2 errorListener) {
        // userId is joined into the path without encoding, so it must be a single path segment.
        // For example, "42" gives .../notification/get/personal/42.
        super(0, baseUrl + "/notification/get/personal/" + userId, errorListener);
        this.listener = listener;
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
        // If ShopListPage cannot read the body, it goes to p instead of the listener.
        try {
            ShopListPage noticePage = new ShopListPage(response);
            listener.a(noticePage);
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
