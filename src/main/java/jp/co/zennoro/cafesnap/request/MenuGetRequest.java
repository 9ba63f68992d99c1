package jp.co.zennoro.cafesnap.request;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.MenuPage;
import jp.co.zennoro.cafesnap.util.Logger;

public class MenuGetRequest extends ApiRequest {

    private b.a.b.n.b_2 listener;

    /**
     * menuId becomes the last path segment, so 8 gives .../menu/get/8.
     */
    public MenuGetRequest (int menuId, b.a.b.n.b_2 listener, b.a.b.n.a_2 errorListener) {
        super(0, buildUrl(menuId), errorListener);
        this.listener = listener;
    }

    private static String buildUrl (int id) {

        Uri.Builder builder = Uri.parse(baseUrl + "/menu/get/" + id).buildUpon();

        return builder.toString();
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

        // If MenuPage cannot read the body, the error goes to p and the listener is skipped.
        try {
            MenuPage page = new MenuPage(response);
            listener.a(page);
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
