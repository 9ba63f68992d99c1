package jp.co.zennoro.cafesnap.request;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.SummaryListResponse;
import jp.co.zennoro.cafesnap.util.Logger;

public class MenuCategoryRequest extends ApiRequest {

    private b.a.b.n.b_2<SummaryListResponse> listener;

    public MenuCategoryRequest (int categoryId,
                                b.a.b.n.b_2<SummaryListResponse> listener,
                                b.a.b.n.a_2 errorListener) {
        super(0, buildUrl(categoryId), errorListener);
        this.listener = listener;
    }

    /**
     * categoryId becomes the last path segment, so 12 gives .../menu/category/12.
     */
    private static String buildUrl (int categoryId) {
        Uri.Builder builder = Uri.parse(baseUrl + "/menu/category/" + categoryId)
                .buildUpon();

        return builder.toString();
    }


    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response){

        // Malformed JSON is logged and yields null rather than an exception.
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

        // If SummaryListResponse rejects the body, the failure goes to p and the listener is not
        // called.
        try {
            SummaryListResponse records = new SummaryListResponse(response);
            listener.a(records);
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
