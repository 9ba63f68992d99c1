package jp.co.zennoro.cafesnap.request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.api.ContributionDetail;
import jp.co.zennoro.cafesnap.util.LoginUser;

/**
 * Uploads a new contribution as a multipart body, with an optional picture file.
 */
public class ContributionRegisterRequest extends MultipartRequest {

    private b.a.b.n.b_2<ContributionDetail> listener;

    public ContributionRegisterRequest(LoginUser loginUser,
                                       String message,
                                       int cafeId,
                                       File pictureFile,
                                       String genre,
                                       b.a.b.n.b_2<ContributionDetail> listener,
                                       b.a.b.n.a_2 errorListener) {
        super(ServerUrls.getApiBaseUrl() + "/contribution/register", errorListener);
        this.listener = listener;

        // Text parts are added unconditionally, and only the picture is checked before adding.
        addTextPart("userID", loginUser.getUserId());
        addTextPart("token", loginUser.getAccessToken());
        addTextPart("message", message);
        addTextPart("cafeID", Integer.toString(cafeId));
        addTextPart("genre", genre);

        // With a null pictureFile, no picture part is added and the request carries text parts
        // only.
        if (pictureFile != null) {
            addFilePart("picture", pictureFile);
        }

        // タイムアウトを30秒にする
        W(new b.a.b.d_2(
                30 * 1000,
                0,
                1.0F));
    }

    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response) {
        // Malformed JSON prints a stack trace and yields null.
        try {
            String jsonString = new String(response.b);
            JSONObject json = new JSONObject(jsonString);

            return b.a.b.n.c(json, z());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void s(JSONObject response) {
        // The reply must parse as a ContributionDetail, or the failure goes to p and the listener
        // is not called.
        try {
            ContributionDetail detail = new ContributionDetail(response);
            listener.a(detail);
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
