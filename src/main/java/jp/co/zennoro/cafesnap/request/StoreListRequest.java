package jp.co.zennoro.cafesnap.request;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.ShopRankingPage;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;
import jp.co.zennoro.cafesnap.util.Logger;

public class StoreListRequest extends ApiRequest {
    private b.a.b.n.b_2<ShopRankingPage> listener;

    public StoreListRequest(b.a.b.n.b_2<ShopRankingPage> listener, b.a.b.n.a_2 errorListener, int lastId, LoginUser loginUser) {
        super(0, buildStoreUrl(lastId, loginUser), errorListener);
        this.listener = listener;
    }

    private static String buildStoreUrl(int lastId, LoginUser loginUser) {
        Uri.Builder builder = Uri.parse(baseUrl + "/store/get").buildUpon();
        // "page" is always sent, even for 0 or negative values. This differs from the requests
        // that omit it when lastId is not positive.
        builder.appendQueryParameter("page", Integer.toString(lastId));

        // With a null loginUser, the request goes out with no loginUserID parameter.
        if(loginUser != null) {
            builder.appendQueryParameter("loginUserID", loginUser.getUserId());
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
            listener.a(new ShopRankingPage(response));
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
