package jp.co.zennoro.cafesnap.request;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.ShopSearchPage;
import jp.co.zennoro.cafesnap.util.Logger;

public class ContributionImagesRequest extends ApiRequest {
    private b.a.b.n.b_2<ShopSearchPage> listener;

    public ContributionImagesRequest(int cafeId, int lastId,
            b.a.b.n.b_2<ShopSearchPage> listener, b.a.b.n.a_2 errorListener) {
        super(0, buildImagesUrl(cafeId, lastId), errorListener);

        this.listener = listener;
    }

    private static String buildImagesUrl(int cafeId, int lastId) {
        Uri.Builder builder = Uri.parse(baseUrl + "/contribution/images").buildUpon();
        // cafeID is always sent. lastID is added only when positive, so cafe 12 with lastId 0
        // gives just "?cafeID=12".
        builder.appendQueryParameter("cafeID", Integer.toString(cafeId));

        if(lastId > 0) {
            builder.appendQueryParameter("lastID", Integer.toString(lastId));
        }

        return builder.toString();
    }

    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response) {
        try {
            return b.a.b.n.c(new JSONObject(new String(response.b)), z());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            return null;
        }
    }

    @Override
    protected void s(JSONObject response) {
        // A ShopSearchPage parse error is wrapped in b.a.b.s and passed to p, and the listener is
        // not called.
        try {
            listener.a(new ShopSearchPage(response));
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
