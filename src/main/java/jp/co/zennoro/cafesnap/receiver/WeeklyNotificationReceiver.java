/*
 * Builds and posts the weekly CafeSnap notification from a broadcast, taking the body from the
 * "notification.message" extra and opening StartupActivity in a cleared new task when tapped.
 */
package jp.co.zennoro.cafesnap.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.StartupActivity;

/**
 * 毎週のプッシュ通知を表示するためのレシーバー
 */
public class WeeklyNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// クリック時のインテントを設定
		Intent resultIntent = new Intent(context, StartupActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 0 separates this PendingIntent from the two-days-later one, whose intent is
		// otherwise identical; FLAG_UPDATE_CURRENT refreshes a matching one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// プッシュ通知の作成
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
		// Channel "default" is registered by DeviceTokenManager.createNotificationChannel, and
		// from Android O a post to a missing channel is not shown. Only DEFAULT_LIGHTS is
		// requested, so unlike FCM messages there is no default sound or vibration.
		builder.setContentIntent(pendingIntent)
				.setTicker("CafeSnap")
				.setSmallIcon(R.drawable.ic_stat_maps_local_cafe)
				.setContentTitle("CafeSnap")
				.setContentText(intent.getStringExtra("notification.message"))
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_LIGHTS)
				.setAutoCancel(true);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(intent.getStringExtra("notification.message"));
		builder.setStyle(style);

		// プッシュ通知を表示
		NotificationManager notificationManager = (NotificationManager) context .getSystemService(Context.NOTIFICATION_SERVICE);
		// The shared tag and id make this replace any CafeSnap notification still displayed.
		notificationManager.notify("CafeSnap", 0, builder.build());
	}
}
