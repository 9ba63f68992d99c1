/*
 * Receives Firebase messages and device-token refreshes. A message is shown only for a logged-in
 * user: onMessageReceived hands the data payload to showInformationNotification, which picks a
 * destination screen from the "type" field and posts a notification that opens it above
 * RootActivity. A new token is always stored through DeviceTokenManager and is sent to the server
 * at once only when someone is logged in.
 */
package jp.co.zennoro.cafesnap.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.information.InformationActivity;
import jp.co.zennoro.cafesnap.activity.profile.UserRequestedCafeActivity;
import jp.co.zennoro.cafesnap.util.DeviceTokenManager;
import jp.co.zennoro.cafesnap.util.LoginStore;

/**
 * FirebaseCloudMessageリスナーサービス
 */
public class FcmListenerService extends FirebaseMessagingService {

	private void showInformationNotification(Map data) {
		Context context = getApplicationContext();

		// Payloads lacking either "message" or "type" are dropped without a notification. "type"
		// must be a decimal string, since Integer.parseInt throws NumberFormatException otherwise.
		boolean isSuccess = data.containsKey("message") && data.containsKey("type");
		if (!isSuccess) {
			return;
		}

		String message = (String) data.get("message");
		int type = Integer.parseInt((String) data.get("type"));

		// 通知タイプに応じて遷移先を決定
		Intent resultIntent;
		// 0 and 1 open InformationActivity with "information.position" 0 or 1, 2 opens
		// UserRequestedCafeActivity, and any other number, e.g. 5, falls back to the same screen
		// as 0.
		switch (type) {
			case 0:
				resultIntent = new Intent(context, InformationActivity.class);
				resultIntent.putExtra("information.position", 0);
				break;
			case 1:
				resultIntent = new Intent(context, InformationActivity.class);
				resultIntent.putExtra("information.position", 1);
				break;
			case 2:
				resultIntent = new Intent(context, UserRequestedCafeActivity.class);
				break;
			default:
				resultIntent = new Intent(context, InformationActivity.class);
				resultIntent.putExtra("information.position", 0);
				break;
		}

		// クリック時のインテントを設定
		Intent defaultIntent = new Intent(context, RootActivity.class);
		defaultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// getActivities builds a back stack: RootActivity starts a cleared new task and the chosen
		// screen opens on top, so Back from that screen lands on RootActivity.
		PendingIntent pendingIntent = PendingIntent.getActivities(context, 0, new Intent[] { defaultIntent, resultIntent }, PendingIntent.FLAG_UPDATE_CURRENT);

		// プッシュ通知の作成
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default");
		notificationBuilder.setContentIntent(pendingIntent)
				.setTicker("CafeSnap")
				.setSmallIcon(R.drawable.ic_stat_maps_local_cafe)
				.setContentTitle("CafeSnap")
				.setContentText(message)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setAutoCancel(true);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(message);
		notificationBuilder.setStyle(style);

		// プッシュ通知を表示
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing tag "CafeSnap" and id 0 replaces any notification the receivers posted.
		notificationManager.notify("CafeSnap", 0, notificationBuilder.build());
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		// ログインしてない場合は何もおこなわない
		if (!LoginStore.isLoggedIn(getApplicationContext())) {
			return;
		}

		// 通知表示
		Map data = remoteMessage.getData();
		showInformationNotification(data);
	}

	@Override
	public void onNewToken(String newToken) {
		Context context = getApplicationContext();

		// デバイストークンを保持
		DeviceTokenManager.saveDeviceToken(context, newToken);

		// ログインしている場合は転送
		if (LoginStore.isLoggedIn(context)) {
			// When logged out the token stays only in preferences; sendDeviceToken reads it from
			// there whenever it is later called.
			DeviceTokenManager.sendDeviceToken(context);
		}
	}
}
