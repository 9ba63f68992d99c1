package jp.co.zennoro.cafesnap.request;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.Article;
import jp.co.zennoro.cafesnap.util.Logger;

public class ArticleLatestRequest extends ApiRequest {

    /**
     * Final because it is set once in the constructor and only read in s.
     */
    private final b.a.b.n.b_2<Article> listener;

    public ArticleLatestRequest(b.a.b.n.b_2<Article> listener,
                                b.a.b.n.a_2 errorListener) {
        super(0, baseUrl + "/article/latest", errorListener);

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

        // If Article rejects the body, the error goes to p instead of the listener.
        try {
            Article article = new Article(response);
            listener.a(article);
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
