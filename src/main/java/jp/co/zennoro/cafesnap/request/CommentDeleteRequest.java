/*
 * Posts a comment-deletion call for the login user and hands the reply to the listener as a
 * RecordPage. The user ID, access token and comment ID are stored as form parameters at
 * construction and returned by getParams. parseNetworkResponse turns the body into a JSONObject,
 * and deliverResponse wraps it in a RecordPage before calling the listener.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.api.RecordPage;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * コメントの削除
 */
public class CommentDeleteRequest extends ApiRequest {

    private Response.Listener<RecordPage> listener;

    private Map<String, String> params = new HashMap<String, String>();

    public CommentDeleteRequest(LoginUser loginUser, int commentId,
                                Response.Listener<RecordPage> listener,
                                Response.ErrorListener errorListener) {
        super(Request.Method.POST, ServerUrls.getApiBaseUrl() + "/comment/delete", errorListener);
        this.listener = listener;
        params.put("userID", loginUser.getUserId());
        params.put("token", loginUser.getAccessToken());
        // The ID goes out as a decimal string, e.g. 42 becomes "42".
        params.put("commentID", Integer.toString(commentId));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // new String(byte[]) decodes with the platform default charset, not one taken from the
            // response headers.
            String jsonString = new String(response.data);
            // Passes the request's existing cache entry rather than one built from the response
            // headers.
            return Response.success(new JSONObject(jsonString), getCacheEntry());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            // A parse error response means deliverResponse is never reached for this body.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject json) {
        try {
            RecordPage page = new RecordPage(json);
            listener.onResponse(page);
        } catch (JSONException e) {
            // A body that parses as JSON but cannot form a RecordPage is routed to the error
            // listener instead of the success listener.
            deliverError(new VolleyError(e));
        }
    }

}
