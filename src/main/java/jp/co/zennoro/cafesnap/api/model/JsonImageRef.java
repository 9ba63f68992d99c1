/*
 * Implements the image reference contract by reading "id" and "image" from a JSON object.
 */
package jp.co.zennoro.cafesnap.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * カフェ写真のパスを表すモデルクラス
 */
public class JsonImageRef implements ImageRef {

    private int id;
    private String image;

    /**
     * Each key is optional: a missing "id" yields 0 and a missing "image" yields null.
     */
    public JsonImageRef(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("id")) {
            id = jsonObject.getInt("id");
        }
        if (jsonObject.has("image")) {
            image = jsonObject.getString("image");
        }
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public int getId() {
        return id;
    }
}
