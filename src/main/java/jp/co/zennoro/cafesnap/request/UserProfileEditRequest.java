package jp.co.zennoro.cafesnap.request;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.request.model.UploadData;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

/**
 * This is a multipart form. Its text parts are added in the constructor, and "picture" is added
 * only when an image file exists.
 */
public class UserProfileEditRequest extends MultipartRequest {
    private b.a.b.n.b_2<JSONObject> listener;

    public UserProfileEditRequest(LoginUser loginUser, UploadData
            data, b.a.b.n.b_2<JSONObject> listener,
            b.a.b.n.a_2 errorListener) {
        super(ServerUrls.getApiBaseUrl() + "/user/profile/edit", errorListener);
        this.listener = listener;

        // loginUser and data must be non-null. Every text part is added without checking whether
        // its value is empty.
        addTextPart("userID", loginUser.getUserId());
        addTextPart("token", loginUser.getAccessToken());
        addTextPart("name", data.getFileName());
        addTextPart("intro", data.getCaption());
        addTextPart("nickname", data.getMimeType());
        addTextPart("area", data.getThumbnailPath());
        addTextPart("genre", data.getPhotoPath());
        addTextPart("url", data.getFilePath());
        addTextPart("menu", data.getComment());
        // Without an image file, only the text fields are sent.
        if(data.getImageFile() != null) {
            addFilePart("picture", data.getImageFile());
        }
    }

    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response) {
        try {
            return b.a.b.n.c(new JSONObject(new String(response.b)), z());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void s(JSONObject response) {
        // The raw JSON is passed on unchanged, with no fields checked here.
        listener.a(response);
    }
}
