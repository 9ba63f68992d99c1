/*
 * Persists the logged-in user under five keys in the private "login_prefs" preferences file.
 * saveLoginUser writes the keys, getLoginUser rebuilds a LoginUser from them, isLoggedIn checks
 * whether one can be built, and logout signs out of Facebook Login and removes all five keys.
 */
package jp.co.zennoro.cafesnap.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import java.io.Serializable;

public final class LoginStore {
    public static void logout(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();

        // The Facebook SDK is initialized before LoginManager is used, so the sign-out call has an
        // initialized SDK to work with.
        FacebookSdk.sdkInitialize(context);
        LoginManager.getInstance().logOut();

        // Removing these keys makes getLoginUser return null, so isLoggedIn becomes false once the
        // edit is applied.
        edit.remove("key_login_user");
        edit.remove("key_login_token");
        edit.remove("key_login_user_name");
        edit.remove("key_login_user_image");
        edit.remove("key_login_user_unique_name");

        edit.apply();
    }

    public static LoginUser getLoginUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE);

        String userId = prefs.getString("key_login_user", null);
        String accessToken = prefs.getString("key_login_token", null);

        // A user exists only when both the ID and the access token are non-empty; the other fields
        // are optional.
        if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(accessToken))
            return null;

        LoginUser user = new LoginUser();

        user.setUserId(userId);
        user.setAccessToken(accessToken);

        // Missing fields get different defaults: the user name becomes an empty string, while the
        // image URL and unique name become null.
        user.setUserName(prefs.getString("key_login_user_name", ""));
        user.setImageUrl(prefs.getString("key_login_user_image", null));
        user.setUniqueName(prefs.getString("key_login_user_unique_name", null));

        return user;
    }

    /**
     * Preferences are read on every call, so the result reflects the latest save or logout.
     */
    public static boolean isLoggedIn(Context context) {
        return getLoginUser(context) != null;
    }

    /**
     * Stores only these five fields. snsProfileImageUrl and snsUserName are not stored, so a user read back
     * by getLoginUser has them null. Saving an empty id or token makes isLoggedIn false.
     */
    public static void saveLoginUser(Context context, LoginUser user) {
        // The caller must pass a non-null user; putString with a null field value removes that
        // key.
        SharedPreferences prefs = context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("key_login_user", user.getUserId());
        edit.putString("key_login_token", user.getAccessToken());
        edit.putString("key_login_user_name", user.getUserName());
        edit.putString("key_login_user_image", user.getImageUrl());
        edit.putString("key_login_user_unique_name", user.getUniqueName());

        // apply() updates the in-memory values at once and writes them to disk in the background.
        edit.apply();
    }

    /**
     * A plain data holder; because it is Serializable, it can be put into an Intent or Bundle as
     * an extra.
     */
    public static class LoginUser implements Serializable {
        private String snsProfileImageUrl;
        private String snsUserName;
        private String userId;
        private String imageUrl;
        private String uniqueName;
        private String accessToken;
        private String userName;

        public String getSnsProfileImageUrl() {
            return snsProfileImageUrl;
        }

        public String getSnsUserName() {
            return snsUserName;
        }

        public String getUserId() {
            return userId;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getUniqueName() {
            return uniqueName;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getUserName() {
            return userName;
        }

        public void setSnsProfileImageUrl(String snsProfileImageUrl) {
            this.snsProfileImageUrl = snsProfileImageUrl;
        }

        public void setSnsUserName(String snsUserName) {
            this.snsUserName = snsUserName;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setUniqueName(String uniqueName) {
            this.uniqueName = uniqueName;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }
    }
}
