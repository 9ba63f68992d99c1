/*
 * Uploads a contribution as a multipart request: message, cafe id and genre as text parts, plus an
 * optional picture file, and returns the reply as a ContributionDetail. The constructor adds the
 * parts through MultipartRequest's helpers and then replaces the retry policy. The reply flows
 * through parseNetworkResponse into a JSONObject and through deliverResponse into a
 * ContributionDetail, with a mapping failure sent to deliverError.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.api.ContributionDetail;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

public class ContributionRegisterRequest extends MultipartRequest {

    private Response.Listener<ContributionDetail> listener;

    public ContributionRegisterRequest(LoginUser loginUser,
                                       String message,
                                       int cafeId,
                                       File pictureFile,
                                       String genre,
                                       Response.Listener<ContributionDetail> listener,
                                       Response.ErrorListener errorListener) {
        // No method code is passed here, unlike the ApiRequest subclasses; the endpoint root comes
        // from ServerUrls.getApiBaseUrl().
        super(ServerUrls.getApiBaseUrl() + "/contribution/register", errorListener);
        this.listener = listener;

        addTextPart("userID", loginUser.getUserId());
        addTextPart("token", loginUser.getAccessToken());
        addTextPart("message", message);
        addTextPart("cafeID", Integer.toString(cafeId));
        addTextPart("genre", genre);

        // A null pictureFile sends only the text fields; no empty picture part is added.
        if (pictureFile != null) {
            addFilePart("picture", pictureFile);
        }

        // タイムアウトを30秒にする
        setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                0,
                1.0F));
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Malformed JSON prints a stack trace and yields a parse error response.
        try {
            String jsonString = new String(response.data);
            JSONObject json = new JSONObject(jsonString);

            return Response.success(json, getCacheEntry());
        } catch (JSONException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            // Runs only after parseNetworkResponse succeeded; a JSONException from the
            // ContributionDetail constructor lands in deliverError instead of onResponse.
            ContributionDetail detail = new ContributionDetail(response);
            listener.onResponse(detail);
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
