package jp.co.zennoro.cafesnap.request;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.ItemListPage;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;
import jp.co.zennoro.cafesnap.util.Logger;

public class StoreHistoryRequest extends ApiRequest {
    private b.a.b.n.b_2<ItemListPage> listener;
    private static String historiesPath = "/store/histories";
    private static String userIdParam = "userID";
    private static String cafeIdsParam = "cafeIDs";

    public StoreHistoryRequest(LoginUser loginUser, List<Integer> ids, b.a.b.n
            .b_2<ItemListPage> listener, b.a.b.n.a_2 errorListener) {
        super(0, buildHistoryUrl(loginUser, ids), errorListener);
        // The URL is built a second time only for the log. buildHistoryUrl has no side effects, so
        // both calls give the same string.
        Logger.logDebug(buildHistoryUrl(loginUser, ids));
        this.listener = listener;
    }

    /**
     * loginUser must be non-null. The query is joined by hand with no URL encoding: user "7" and
     * ids [3, 5] give "?userID=7&cafeIDs[0]=3&cafeIDs[1]=5". An empty list sends only userID.
     */
    private static String buildHistoryUrl(LoginUser loginUser, List<Integer> ids) {
        StringBuilder sb = new StringBuilder(baseUrl + historiesPath)
                .append("?" + userIdParam + "=" + loginUser.getUserId());
        if(ids.isEmpty()) {
            return sb.toString();
        }
        for (int i = 0; i < ids.size(); i += 1) {
            sb.append("&" + cafeIdsParam + "[" + i + "]=" + ids.get(i).toString());
        }
        return sb.toString();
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
            listener.a(new ItemListPage(response));
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
