/*
 * Posts a comment on a contribution and returns the server's reply as a RecordPage. The
 * constructor fills a form-parameter map with the user's credentials, the contribution id and the
 * comment text, and Volley reads it back through getParams. The reply passes two stages:
 * parseNetworkResponse turns the bytes into a JSONObject, and deliverResponse maps that object to
 * a RecordPage or sends a mapping failure to deliverError.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.RecordPage;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

public class CommentRegisterRequest extends ApiRequest {

    /**
     * Filled only in the constructor; the keys are the server's field names, and a HashMap keeps
     * no particular order among them.
     */
    private Map<String, String> params = new HashMap<>();
    private Response.Listener<RecordPage> listener;

    public CommentRegisterRequest(LoginUser loginUser,
                                  String comment,
                                  int contributionId,
                                  Response.Listener<RecordPage> listener,
                                  Response.ErrorListener errorListener) {
        super(1, baseUrl + "/comment/register", errorListener);
        this.listener = listener;

        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        // The id is sent as decimal text, so 42 becomes "42".
        params.put("contributionID", Integer.toString(contributionId));
        params.put("comment", comment);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        // Malformed JSON prints a stack trace and yields a parse error response.
        try {
            String jsonString = new String(response.data);
            JSONObject json = new JSONObject(jsonString);

            // The second argument is the request's existing cache entry, not one derived from the
            // response headers.
            return Response.success(json, getCacheEntry());
        } catch (JSONException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            RecordPage records = new RecordPage(response);
            listener.onResponse(records);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
