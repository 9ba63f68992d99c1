/*
 * Fetches the latest article and hands it to the caller as an Article. Volley first calls
 * parseNetworkResponse, which turns the reply bytes into a JSONObject or a ParseError. A
 * successful result then goes to deliverResponse, which builds the Article and calls the listener.
 * A body that is valid JSON but cannot be turned into an Article is sent to deliverError, so the
 * caller gets the error listener instead of the success listener.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.Article;
import jp.co.zennoro.cafesnap.util.Logger;

public class ArticleLatestRequest extends ApiRequest {

    private final Response.Listener<Article> listener;

    public ArticleLatestRequest(Response.Listener<Article> listener,
                                Response.ErrorListener errorListener) {
        super(0, baseUrl + "/article/latest", errorListener);

        this.listener = listener;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        // Malformed JSON is logged and yields a parse error.
        try {
            // new String(byte[]) decodes with the platform default charset, which is UTF-8 on
            // Android; an empty body fails in the JSONObject constructor below.
            String jsonString = new String(response.data);
            JSONObject json = new JSONObject(jsonString);

            return Response.success(json, getCacheEntry());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {

        try {
            Article article = new Article(response);
            listener.onResponse(article);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
