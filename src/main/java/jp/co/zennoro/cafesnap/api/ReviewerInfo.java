/*
 * Reads a user's image, name, nickname and wish and visited counts from JSON, and formats the name
 * as a mention.
 */
package jp.co.zennoro.cafesnap.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーの情報を表します。
 */
public class ReviewerInfo {
    private String image;
    private String name;
    private String nickname;
    private int wishCount = 0;
    private int visitedCount = 0;

    /**
     * name and nickname may be absent or null and then stay null. "image" and the "totals" object
     * with its "wish" and "visited" integers are required, and a missing one throws JSONException.
     */
    public ReviewerInfo(JSONObject json) throws JSONException {
        if (!json.isNull("name")) {
            this.name = json.getString("name");
        }
        if (!json.isNull("nickname")) {
            this.nickname = json.getString("nickname");
        }
        this.image = json.getString("image");
        JSONObject totalsObj = json.getJSONObject("totals");
        if (totalsObj != null) {
            this.wishCount = totalsObj.getInt("wish");
            this.visitedCount = totalsObj.getInt("visited");
        }
    }

    public String getImage() {
        return image;
    }

    public String getMentionName() {
        // Example: name "taro" gives "@taro"; a null or empty name gives "" rather than a bare
        // "@".
        if (TextUtils.isEmpty(name)) return "";
        return "@" + name;
    }

    public String getNickname() {
        return nickname;
    }

    public int getVisitedCount() {
        return visitedCount;
    }

    public int getWishCount() {
        return wishCount;
    }
}
