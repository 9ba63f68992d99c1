package jp.co.zennoro.cafesnap.request;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchSuggestRequest extends ApiRequest {
    private b.a.b.n.b_2<List<String>> listener;

    public SearchSuggestRequest(String query, b.a.b.n.b_2<List<String>> listener,
            b.a.b.n.a_2 errorListener) {
        super(0, buildSuggestUrl(query), errorListener);
        this.listener = listener;
    }

    private static String buildSuggestUrl(String query) {
        Uri.Builder builder = Uri.parse(baseUrl + "/store/search/suggest").buildUpon();
        // A null or empty query still sends the request, just without "q".
        if(!TextUtils.isEmpty(query)) {
            builder.appendQueryParameter("q", query);
        }
        return builder.toString();
    }

    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response) {
        try {
            return b.a.b.n.c(
                    new JSONObject(new String(response.b)), z());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the "records" array is read, and its entries are coerced to strings in order. A missing
     * "records" key throws JSONException, so the listener is not called.
     */
    @Override
    protected void s(JSONObject response) {
        try {
            JSONArray jsonArray = response.getJSONArray("records");
            List<String> result = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
            listener.a(result);
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
