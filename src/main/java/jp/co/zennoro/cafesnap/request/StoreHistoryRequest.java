/*
 * Fetches store entries by GET for a user, optionally limited to the given cafe ids, and delivers
 * them as an ItemListPage. The query string is assembled by hand with indexed cafeIDs keys rather
 * than with Uri.Builder. The body is then parsed into JSON and converted in deliverResponse.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.ItemListPage;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;
import jp.co.zennoro.cafesnap.util.Logger;

public class StoreHistoryRequest extends ApiRequest {
    private Response.Listener<ItemListPage> listener;
    /**
     * Path and parameter names that buildHistoryUrl reads for every instance.
     */
    private static String historiesPath = "/store/histories";
    private static String userIdParam = "userID";
    private static String cafeIdsParam = "cafeIDs";

    public StoreHistoryRequest(LoginUser loginUser, List<Integer> ids, Response
            .Listener<ItemListPage> listener, Response.ErrorListener errorListener) {
        super(0, buildHistoryUrl(loginUser, ids), errorListener);
        // Builds the URL a second time only to log it; the result matches what went to super as
        // long as loginUser and ids are unchanged in between.
        Logger.logDebug(buildHistoryUrl(loginUser, ids));
        this.listener = listener;
    }

    private static String buildHistoryUrl(LoginUser loginUser, List<Integer> ids) {
        // Values are appended without URL encoding, so the user id lands in the query exactly as
        // given; loginUser and ids must be non-null.
        StringBuilder sb = new StringBuilder(baseUrl + historiesPath)
                .append("?" + userIdParam + "=" + loginUser.getUserId());
        // An empty list returns the URL with only userID, which the loop below would also produce.
        if(ids.isEmpty()) {
            return sb.toString();
        }
        // e.g. userID u1 and ids [4, 9] give ...?userID=u1&cafeIDs[0]=4&cafeIDs[1]=9 with the
        // brackets unencoded; a null element throws NullPointerException at toString.
        for (int i = 0; i < ids.size(); i += 1) {
            sb.append("&" + cafeIdsParam + "[" + i + "]=" + ids.get(i).toString());
        }
        return sb.toString();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(
                    new JSONObject(new String(response.data)), getCacheEntry());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            listener.onResponse(new ItemListPage(response));
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
