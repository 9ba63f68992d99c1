/*
 * Builds a serializable photo record from a JSON object, copying its id and image path when those
 * keys are present and exposing them through getters.
 */
package jp.co.zennoro.cafesnap.api.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * カフェに紐づく写真のモデルクラス
 */
public class CafePhoto implements Serializable {

    private int id;
    private String imagePath;

    /**
     * Missing keys leave id at 0 and imagePath null.
     */
    public CafePhoto(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("id")) {
            id = jsonObject.getInt("id");
        }
        if (jsonObject.has("imagePath")) {
            imagePath = jsonObject.getString("imagePath");
        }
    }

    public int getId() {
        return id;
    }

    public String getImagePath() {
        return imagePath;
    }
}
