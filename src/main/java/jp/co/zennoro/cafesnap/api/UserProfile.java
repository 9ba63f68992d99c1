/*
 * Reads a user profile from JSON: text fields, status codes, image and a nested UserStats totals
 * object. Text fields stay null and integer fields stay 0 when their key is absent or null, but
 * "image" and "totals" are required and throw JSONException if missing. The getters return the
 * parsed values, and getMentionName and hasAwardTitle derive display decisions from name and
 * awardTitle.
 */
package jp.co.zennoro.cafesnap.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.UserStats;
import jp.co.zennoro.cafesnap.util.StringUtils;

/**
 * ユーザープロフィール
 */
public class UserProfile {
    private String nickname;
    private String name;
    private String introduction;
    private String url;
    private String genre;
    private String menu;
    private String area;
    /**
     * Stays 0 when the key is absent or null, so a missing value cannot be told apart from an
     * explicit zero.
     */
    private int status;
    private String awardTitle;
    /**
     * Falls back to 0 in the same way as status.
     */
    private int followedStatus;
    private String image;
    private UserStats totals;

    public UserProfile(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.isNull("nickname")) {
            nickname = jsonObject.getString("nickname");
        }
        if (!jsonObject.isNull("name")) {
            name = jsonObject.getString("name");
        }
        if (!jsonObject.isNull("introduction")) {
            introduction = jsonObject.getString("introduction");
        }
        if (!jsonObject.isNull("url")) {
            url = jsonObject.getString("url");
        }
        if (!jsonObject.isNull("genre")) {
            genre = jsonObject.getString("genre");
        }
        if (!jsonObject.isNull("menu")) {
            menu = jsonObject.getString("menu");
        }
        if (!jsonObject.isNull("area")) {
            area = jsonObject.getString("area");
        }
        if (!jsonObject.isNull("status")) {
            status = jsonObject.getInt("status");
        }
        if (!jsonObject.isNull("awardTitle")) {
            awardTitle = jsonObject.getString("awardTitle");
        }
        if (!jsonObject.isNull("followedStatus")) {
            followedStatus = jsonObject.getInt("followedStatus");
        }
        image = jsonObject.getString("image");
        // The nested object is passed whole to UserStats.
        totals = new UserStats(jsonObject.getJSONObject("totals"));
    }

    public String getArea() {
        return area;
    }

    public String getAwardTitle() {
        return awardTitle;
    }

    public int getFollowedStatus() {
        return followedStatus;
    }

    public String getGenre() {
        return genre;
    }

    public String getImage() {
        return image;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getMenu() {
        return menu;
    }

    public String getName() {
        return name;
    }

    public String getMentionName() {
        // Example: name "hanako" yields "@hanako", while null or "" yields "", so callers can show
        // the result without a null check.
        if (TextUtils.isEmpty(name)) return "";
        return "@" + name;
    }

    public String getNickname() {
        return nickname;
    }

    public int getStatus() {
        return status;
    }

    public UserStats getTotals() {
        return totals;
    }

    public String getUrl() {
        return url;
    }

    /**
     * 称号が設定されているかどうか
     *
     * @return 称号が設定されていれば、true
     */
    public boolean hasAwardTitle() {
        // Delegates to StringUtils.isDisplayableAwardTitle, so the rule for what counts as set
        // lives there, not in a null check here.
        return StringUtils.isDisplayableAwardTitle(awardTitle);
    }
}
