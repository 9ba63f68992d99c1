package jp.co.zennoro.cafesnap.request;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.NoticePage;
import jp.co.zennoro.cafesnap.util.Logger;

/**
 * Fetches /menu/genre_category, which takes no parameters, and hands the body to the listener as a
 * NoticePage.
 */
public class GenreCategoryRequest extends ApiRequest {

    private b.a.b.n.b_2<NoticePage> listener;

    public GenreCategoryRequest(b.a.b.n.b_2<NoticePage> listener,
                               b.a.b.n.a_2 errorListener) {
        super(0, baseUrl + "/menu/genre_category", errorListener);
        this.listener = listener;
    }

    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response) {

        // Malformed JSON is logged and yields null rather than throwing.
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
        // If NoticePage cannot read the body, it goes to p and the listener is skipped.
        try {
            NoticePage noticePage = new NoticePage(response);
            listener.a(noticePage);
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }

    /**
     * Only delegates to super.p and adds no handling of its own.
     */
    @Override
    public void p(b.a.b.s error) {
        super.p(error);
    }
}
