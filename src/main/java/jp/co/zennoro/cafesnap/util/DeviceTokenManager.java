/*
 * Keeps the push device token and a sent-to-server flag in the "prefs_notification"
 * SharedPreferences file, and registers the "default" notification channel that the app's
 * notification builders post to. saveDeviceToken stores the token; sendDeviceToken posts it with
 * the login user through the shared Volley queue and, only on a successful response, sets the flag
 * that hasTokenBeenSent reads; resetTokenSent clears it again.
 */
package jp.co.zennoro.cafesnap.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.request.NotificationRegisterRequest;

import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * デバイストークンに関するキャッシュ・通信処理を行う。
 */
public class DeviceTokenManager {
	/**
	 * プッシュ通知用のチャンネルを作成する
	 * @param context　未加工の Context オブジェクト
	 */
	public static void createNotificationChannel(Context context) {
		// プッシュ通知のチャンネル登録
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist only from Android O, so older versions skip this; the id "default"
			// has to match the id given to every NotificationCompat.Builder.
			CharSequence name = context.getString(R.string.channel_name);
			String description = context.getString(R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			NotificationChannel channel = new NotificationChannel("default", name, importance);
			channel.setDescription(description);

			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				// Calling this again with the same id updates the name and description rather than
				// adding a second channel.
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	/**
	 * 保持しているDeviceTokenを取得する。
	 * <p>
	 * DeviceTokenが初期化されていない場合はnullが返る。
	 *
	 * @return DeviceToken<br>初期化されていない場合はnullが返る
	 */
	public static String getDeviceToken(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("prefs_notification", Context.MODE_PRIVATE);

		// Null when no token has been saved yet, which hasDeviceToken relies on.
		return preferences.getString("device_token", null);
	}

	/**
	 * サーバーに最新のDeviceTokenが送信済みかどうかを返す。
	 *
	 * @return true: 送信済み<br>false: 未送信
	 */
	public static boolean hasTokenBeenSent(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("prefs_notification", Context.MODE_PRIVATE);

		// False until a send succeeds.
		return preferences.getBoolean("has_token_send", false);
	}

	/**
	 * デバイストークン（プッシュ通知用）を保持しているかどうかを返す。
	 *
	 * @return true: 保持<br>false: 未保持
	 */
	public static boolean hasDeviceToken(Context context) {
		return getDeviceToken(context) != null;
	}

	/**
	 * デバイストークンがサーバーに対して未通知の状態に変更する。
	 */
	public static void resetTokenSent(Context context) {
		setTokenSentFlag(context, false);
	}

	/**
	 * デバイストークンを送信する。
	 * <p>
	 * 送信に成功した場合は送信済みフラグを立てる。
	 */
	public static void sendDeviceToken(final Context context) {
		{
			// The token is read from preferences at call time; if none was saved, null is passed
			// to the request.
			NotificationRegisterRequest request = new NotificationRegisterRequest(
					LoginStore.getLoginUser(context),
					getDeviceToken(context),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// Only a successful response marks the token as sent; errors leave the
							// flag as it was, so after a failed first send hasTokenBeenSent stays
							// false.
							setTokenSentFlag(context, true);
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// エラーは何もしない
				}
			});
			CafeSnapApplication.getRequestQueue().add(request);
		}
	}

	/**
	 * デバイストークンを保存する
	 * @param context コンテキスト
	 * @param device デバイストークンの文字列
	 */
	public static void saveDeviceToken(Context context, String device) {
		SharedPreferences preferences = context.getSharedPreferences("prefs_notification", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("device_token", device);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so getDeviceToken sees the new value immediately.
		editor.apply();
	}

	/**
	 * デバイストークンが送信済みか否かのフラグをセットする。
	 *
	 * @param isSent デバイストークン送信済みか否か
	 */
	private static void setTokenSentFlag(Context context, boolean isSent) {
		Logger.logDebug("setPreferenceOfDevceTokenSend: " + (isSent ? "true" : "false"));

		SharedPreferences preferences = context.getSharedPreferences("prefs_notification", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("has_token_send", isSent);
		editor.apply();
	}
}
