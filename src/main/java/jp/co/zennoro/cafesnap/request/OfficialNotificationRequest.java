package jp.co.zennoro.cafesnap.request;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.ShopTotalPage;
import jp.co.zennoro.cafesnap.util.Logger;

public class OfficialNotificationRequest extends ApiRequest {

    private b.a.b.n.b_2<ShopTotalPage> listener;

    public OfficialNotificationRequest(b.a.b.n.b_2<ShopTotalPage> listener,
                                b.a.b.n.a_2 errorListener) {
        // Takes no parameters. OfficialNotificationByIdRequest appends an id to this same path.
        super(0, baseUrl + "/notification/get/official", errorListener);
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
        // If ShopTotalPage cannot read the body, it goes to p and the listener is not called.
        try {
            ShopTotalPage noticePage = new ShopTotalPage(response);
            listener.a(noticePage);
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
