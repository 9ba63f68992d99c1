/*
 * Splash screen that fades in the logo over two seconds while it sets up push and reminders, then
 * opens RootActivity when the fade ends. After a version upgrade or when no device token is
 * stored, it checks Play services, sends the token for a logged-in user, asks Firebase for a token
 * and schedules the weekly Sunday reminder; otherwise it only sends a token that has not yet been
 * sent. When the fade ends, a one-time reminder two days out is scheduled for a user who is not
 * logged in, as long as the first-time preference flag is still false.
 */
package jp.co.zennoro.cafesnap.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Calendar;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.receiver.TwoDaysLaterNotificationReceiver;
import jp.co.zennoro.cafesnap.receiver.WeeklyNotificationReceiver;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.DeviceTokenManager;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.VersionManager;

/**
 * スタートアップアクティビティ。
 */
public class StartupActivity extends Activity implements Animation.AnimationListener {

    /**
     * Checks whether Google Play services are available on this device.
     */
    private boolean checkPlayServices() {

        // Any exception from the availability check counts as unavailable.
        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                // Both outcomes only log; no resolution dialog is shown to the user.
                if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                    Logger.logInfo("User recoverable error.");
                } else {
                    Logger.logInfo("This device is not supported.");
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            Logger.logDebug(e.toString());
            return false;
        }
    }

    private void scheduleTwoDaysLaterNotification() {

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(getApplicationContext(), TwoDaysLaterNotificationReceiver.class);
        intent.putExtra("notification.message",
                "お気に入りのカフェは見つかりましたか？便利な検索からカフェを探してみよう！");

        // Request code 1 keeps this PendingIntent apart from the weekly one, which uses 0.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, 0);

        Calendar calendar = Calendar.getInstance();
        // Example: started on a Monday, the alarm is for Wednesday at 20:07:00 local time.
        calendar.add(Calendar.DATE, 2);
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 7);
        calendar.set(Calendar.SECOND, 0);

        // RTC does not wake the device, and set replaces any earlier alarm whose PendingIntent
        // matches this one.
        manager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    private void scheduleWeeklyNotification() {

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intentTemp = new Intent(getApplicationContext(), WeeklyNotificationReceiver.class);
        intentTemp.putExtra("notification.message",
                "週末行きたいカフェを探してみよう！");

        // The type makes this intent differ from the real one under intent matching, so only a
        // PendingIntent carrying this type is cancelled and removed from the alarm manager.
        intentTemp.setType("temporaryType");
        PendingIntent pendingIntentTemp = PendingIntent.getBroadcast(getApplicationContext(), 0, intentTemp, 0);
        pendingIntentTemp.cancel();
        manager.cancel(pendingIntentTemp);

        Intent intent = new Intent(getApplicationContext(), WeeklyNotificationReceiver.class);
        intent.putExtra("notification.message",
                "おすすめカフェの写真を投稿してみよう！");

        // With flags 0, an existing matching PendingIntent is reused and keeps its old extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        // Setting DAY_OF_WEEK stays within the current week, whose first day depends on locale, so
        // the result can be in the past; then 7 days are added. Example: on a Monday with a Sunday
        // week start it lands on yesterday 21:07, so it moves to the coming Sunday.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 21);
        calendar.set(Calendar.MINUTE, 7);
        calendar.set(Calendar.SECOND, 0);

        if (Calendar.getInstance().getTimeInMillis() > calendar.getTimeInMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 7);
        }

        // Repeats every 7 days; setRepeating with the same PendingIntent replaces the earlier
        // schedule instead of adding another.
        manager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7,
                pendingIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result ends the splash; only RESULT_OK opens RootActivity first.
        if (resultCode == RESULT_OK) {
            Intent i = new Intent(StartupActivity.this, RootActivity.class);
            startActivity(i);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup);

        // Locks the current orientation, so rotation does not recreate the splash mid-fade.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ImageView logo = (ImageView) findViewById(R.id.img_logo);
        AlphaAnimation anim = new AlphaAnimation(0.0F , 1.0F);
        anim.setDuration(2000);

        boolean versionUpdated = VersionManager.hasVersionUpgraded(this);

        if (versionUpdated || !DeviceTokenManager.hasDeviceToken(this)) {

            if (checkPlayServices()) {

                // Sent only for a logged-in user, as FcmListenerService.onNewToken does.
                if (LoginStore.isLoggedIn(this)) {
                    DeviceTokenManager.sendDeviceToken(this);
                }

                // The returned token is not used here.
                FirebaseInstanceId.getInstance().getToken();
            }

            // Scheduled only in this branch, so it is set again only after a version upgrade or
            // while no token is stored.
            scheduleWeeklyNotification();
        } else {

            if (LoginStore.isLoggedIn(this)) {

                // In this branch a token exists and the version is unchanged, so only a token that
                // was never sent goes out.
                if (!DeviceTokenManager.hasTokenBeenSent(this)) {

                    DeviceTokenManager.sendDeviceToken(this);
                }
            }
        }

        logo.startAnimation(anim);
        // The listener is attached after the fade starts; onAnimationEnd then moves on to
        // RootActivity.
        anim.setAnimationListener(this);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Cancels any queued request tagged with this class name.
        CafeSnapApplication.getRequestQueue().cancelAll(StartupActivity.class.getName());
    }

    @Override
    protected void onResume() {

        super.onResume();

        AnalyticsLogger.trackScreen(R.string.screen_startup, this);
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to false, so this check passes until other code stores true.
        if (!preference.getBoolean("pref_show_root_activity_first_time", false)) {

            // まだルートアクティビティに遷移したことが無いなら、
            // 通知を設定する（ログインしている場合は通知を送信しない）
            if (!LoginStore.isLoggedIn(getApplicationContext())) {

                scheduleTwoDaysLaterNotification();
            }
        }

        // RootActivity opens whether or not the reminder was scheduled, and finish takes the
        // splash off the back stack.
        Intent intent = new Intent(this, RootActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
