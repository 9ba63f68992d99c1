/*
 * Turns a received broadcast into a CafeSnap notification whose body is the intent's
 * "notification.message" extra and whose tap restarts the app at StartupActivity in a fresh,
 * cleared task. Apart from the pending intent's request code, it builds the same notification as
 * the weekly receiver.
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
 * 2日後のプッシュ通知を表示するためのレシーバー
 */
public class TwoDaysLaterNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// クリック時のインテントを設定
		Intent resultIntent = new Intent(context, StartupActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// PendingIntents are matched by request code plus intent, and this intent equals the
		// weekly receiver's, so code 1 keeps the two apart; FLAG_UPDATE_CURRENT refreshes an
		// existing match instead of making another.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// プッシュ通知の作成
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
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
		// Tag "CafeSnap" with id 0 is shared with the weekly receiver and the FCM service, so each
		// post replaces whichever of those is showing.
		notificationManager.notify("CafeSnap", 0, builder.build());
	}
}
