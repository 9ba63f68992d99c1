package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.messaging.FirebaseMessagingService;

import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.StartupActivity;
import jp.co.zennoro.cafesnap.activity.information.InformationActivity;
import jp.co.zennoro.cafesnap.activity.profile.UserRequestedCafeActivity;
import jp.co.zennoro.cafesnap.receiver.TwoDaysLaterNotificationReceiver;
import jp.co.zennoro.cafesnap.service.FcmListenerService;
import jp.co.zennoro.cafesnap.util.DeviceTokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** J02 reminder notifications, J03 push notifications, J18 notices and news. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobTest extends AppTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Notification shown() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification("CafeSnap", 0);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The alarm the splash set for the given receiver. */
    private static ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The push host hands the service a message. */
    private static void push(String type, String message) {
        Map<String, String> data = new HashMap<>();
        if (type != null) {
            data.put("type", type);
        }
        data.put("message", message);
        Robolectric.buildService(FcmListenerService.class,
                FirebaseMessagingService.messageIntent(app(), FcmListenerService.class, data)).create().startCommand(0, 1);
    }

    /** Taps the shown notification and returns the screens it starts, bottom first. */
    private static Intent[] tap(Notification n) throws Exception {
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(n.contentIntent).getSavedIntents();
    }

    @Test
    public void remindersScheduledByTheSplashShowNotificationsThatOpenTheApp() throws Exception {
        launch();

        ScheduledAlarm twoDays = alarmFor(TwoDaysLaterNotificationReceiver.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(twoDays.getTriggerAtMs());
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(7, at.get(Calendar.MINUTE));
        twoDays.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shown();
        assertEquals("お気に入りのカフェは見つかりましたか？便利な検索からカフェを探してみよう！", text(n));
        assertEquals("default", n.getChannelId());
        n.contentIntent.send();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        ScheduledAlarm weekly = alarmFor(jp.co.zennoro.cafesnap.receiver.WeeklyNotificationReceiver.class);
        at.setTimeInMillis(weekly.getTriggerAtMs());
        assertEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY * 7, weekly.getIntervalMs());
        weekly.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("おすすめカフェの写真を投稿してみよう！", text(shown()));
        shown().contentIntent.send();
        assertEquals(StartupActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noTwoDaysReminderForALoggedInUser() {
        loginAs(3, "たろう");
        launch();
        assertNull(alarmFor(TwoDaysLaterNotificationReceiver.class));
        assertTrue(alarmFor(jp.co.zennoro.cafesnap.receiver.WeeklyNotificationReceiver.class) != null);
    }

    @Test
    public void pushMessagesShowNotificationsThatOpenTheirScreens() throws Exception {
        loginAs(5, "けんじ");

        push("1", "新しいお知らせがあります");
        Notification n = shown();
        assertEquals("新しいお知らせがあります", text(n));
        Intent[] stack = tap(n);
        assertEquals(RootActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(InformationActivity.class.getName(), stack[1].getComponent().getClassName());
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, stack[1]).setup().get();
        com.google.android.material.tabs.TabLayout tabs = info.findViewById(R.id.tabs);
        assertTrue(tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString().startsWith("公式"));
        assertNull("opening the notices clears the notification", shown());

        push("0", "けんじさんの投稿にいいねがつきました");
        assertEquals(0, tap(shown())[1].getIntExtra("information.position", -1));
        push("2", "登録したカフェが公開されました");
        assertEquals(UserRequestedCafeActivity.class.getName(), tap(shown())[1].getComponent().getClassName());
        push("7", "その他");
        assertEquals(0, tap(shown())[1].getIntExtra("information.position", -1));

        Robolectric.buildService(FcmListenerService.class,
                FirebaseMessagingService.newTokenIntent(app(), FcmListenerService.class, "push-token-j03")).create().startCommand(0, 1);
        assertEquals("push-token-j03", DeviceTokenManager.getDeviceToken(app()));
        waitFor(() -> DeviceTokenManager.hasTokenBeenSent(app()));
    }

    @Test
    public void pushIsDroppedWhenLoggedOutOrWithoutAType() {
        push("0", "ログアウト中");
        assertNull(shown());
        loginAs(5, "けんじ");
        push(null, "種類なし");
        assertNull(shown());
    }
}
