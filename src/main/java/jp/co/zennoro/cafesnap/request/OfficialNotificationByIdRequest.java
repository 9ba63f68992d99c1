package jp.co.zennoro.cafesnap.request;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.ShopWrapper;
import jp.co.zennoro.cafesnap.util.Logger;

public class OfficialNotificationByIdRequest extends ApiRequest {

    private b.a.b.n.b_2<ShopWrapper> listener;

    public OfficialNotificationByIdRequest(int id,
                    b.a.b.n.b_2<ShopWrapper> listener,
                    b.a.b.n.a_2 errorListener) {
        // id goes into the path as is, so 5 gives .../notification/get/official/5.
        super(0, baseUrl + "/notification/get/official/" + id, errorListener);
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
        // If ShopWrapper cannot read the body, it goes to p and the listener is skipped.
        try {
            ShopWrapper noticePage = new ShopWrapper(response);
            listener.a(noticePage);
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
