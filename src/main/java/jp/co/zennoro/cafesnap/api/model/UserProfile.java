/*
 * Fills the inherited user fields from a profile JSON object through the parent class's setters,
 * copying each known key only when it is present.
 */
package jp.co.zennoro.cafesnap.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザのプロフィールのモデルクラス
 */
public final class UserProfile extends UserInfo {

    public UserProfile(JSONObject jsonObject) throws JSONException {

        // Every key is optional; an absent key simply skips its setter call.
        if (jsonObject.has("userID")) {
            setUserId(jsonObject.getString("userID"));
        }
        if (jsonObject.has("nickname")) {
            setNickname(jsonObject.getString("nickname"));
        }
        // The API's "name" is stored as the name, not as the nickname.
        if (jsonObject.has("name")) {
            setName(jsonObject.getString("name"));
        }
        if (jsonObject.has("image")) {
            setUserImage(jsonObject.getString("image"));
        }
        // A missing "status" explicitly sets 0 rather than leaving the inherited value untouched.
        if (jsonObject.has("status")) {
            setStatus(jsonObject.getInt("status"));
        } else {
            setStatus(0);
        }
        if (jsonObject.has("awardTitle")) {
            setAwardTitle(jsonObject.getString("awardTitle"));
        }
    }
}
