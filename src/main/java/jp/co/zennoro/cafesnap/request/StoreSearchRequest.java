/*
 * Turns a SearchCondition into a GET search URL and delivers the result as a TopicPage.
 * buildSearchUrl picks the endpoint by whether a cafe name is set. It then appends the user id,
 * keyword, repeated tag, menu and zone ids, coordinates, prefecture and page. parseNetworkResponse
 * makes the body a JSONObject, and deliverResponse builds the TopicPage from it.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.TopicPage;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;

public final class StoreSearchRequest extends ApiRequest {
    private Response.Listener<TopicPage> listener;

    public StoreSearchRequest(SearchCondition condition, int lastId, String loginUserId,
            Response.Listener<TopicPage> listener, Response.ErrorListener errorListener) {
        super(0, buildSearchUrl(condition, lastId, loginUserId), errorListener);
        this.listener = listener;
    }

    private static String buildSearchUrl(SearchCondition condition, int lastId, String loginUserId) {
        Uri.Builder builder;
        // With no cafe name the with_posts endpoint is used, otherwise word; the same test below
        // decides whether q is sent, so q only ever goes to the word endpoint.
        if (TextUtils.isEmpty(condition.getCafeName())) {
            builder = Uri.parse(baseUrl + "/store/search/with_posts").buildUpon();
        } else {
            builder = Uri.parse(baseUrl + "/store/search/word").buildUpon();
        }

        if (!TextUtils.isEmpty(loginUserId)) {
            builder.appendQueryParameter("loginUserID", loginUserId);
        }

        if (!TextUtils.isEmpty(condition.getCafeName())) {
            builder.appendQueryParameter("q", condition.getCafeName());
        }

        // Each tag repeats the tags[] key, one entry per element in list order, sent as the tag
        // string itself; getTags, getMenus and getZones must not return null.
        for (int i = 0; i < condition.getTags().size(); i++) {
            builder.appendQueryParameter("tags[]", condition.getTags().get(i));
        }

        for (int i = 0; i < condition.getMenus().size(); i++) {
            builder.appendQueryParameter("menus[]",
                    Integer.toString(condition.getMenus().get(i).getId()));
        }

        // Zones go under "zones[]" and menus under "menus[]", each sent as its id.
        for (int i = 0; i < condition.getZones().size(); i++) {
            builder.appendQueryParameter("zones[]",
                    Integer.toString(condition.getZones().get(i).getId()));
        }

        // Coordinates are sent only as a pair, and if just one is set both are left out; e.g. 35.0
        // and 139.5 give lat=35.0 and lng=139.5.
        if (condition.getLatitude() != null && condition.getLongitude() != null) {
            builder.appendQueryParameter("lat", Double.toString(condition.getLatitude()));
            builder.appendQueryParameter("lng", Double.toString(condition.getLongitude()));
        }

        if (!TextUtils.isEmpty(condition.getPrefecture())) {
            // The prefecture value goes under the category key.
            builder.appendQueryParameter("category", condition.getPrefecture());
        }

        // Zero or less omits page. E.g. cafe name latte, tag wifi and lastId 2 give
        // .../store/search/word?q=latte&tags%5B%5D=wifi&page=2, because Uri.Builder
        // percent-encodes the brackets.
        if (lastId > 0) {
            builder.appendQueryParameter("page", String.valueOf(lastId));
        }

        return builder.toString();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(
                    new JSONObject(new String(response.data)), getCacheEntry());
        } catch (JSONException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            listener.onResponse(new TopicPage(response));
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
