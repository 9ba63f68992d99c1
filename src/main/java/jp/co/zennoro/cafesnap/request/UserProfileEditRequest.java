/*
 * Uploads a user's profile edits to /user/profile/edit as a MultipartRequest. The constructor adds
 * text parts for the credentials and for each profile field, plus a picture file part when an
 * image is set. The JSON reply reaches the listener unchanged.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.request.model.UploadData;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

public class UserProfileEditRequest extends MultipartRequest {
    private Response.Listener<JSONObject> listener;

    public UserProfileEditRequest(LoginUser loginUser, UploadData
            data, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(ServerUrls.getApiBaseUrl() + "/user/profile/edit", errorListener);
        this.listener = listener;

        // Parts are added in this fixed order inside the constructor, before the request can be
        // queued; loginUser and data must be non-null.
        addTextPart("userID", loginUser.getUserId());
        addTextPart("token", loginUser.getAccessToken());
        addTextPart("name", data.getName());
        addTextPart("intro", data.getIntroduction());
        addTextPart("nickname", data.getNickname());
        addTextPart("area", data.getArea());
        addTextPart("genre", data.getGenre());
        addTextPart("url", data.getUrl());
        addTextPart("menu", data.getMenu());
        // Without an image file only text parts are sent, so the picture part is absent rather
        // than empty.
        if(data.getImageFile() != null) {
            addFilePart("picture", data.getImageFile());
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(new JSONObject(new String(response.data)), getCacheEntry());
        } catch (JSONException e) {
            // A body that is not JSON is printed as a stack trace and returned as a ParseError, so
            // the listener is not called.
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
