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
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.messaging.FirebaseMessagingService;

import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.StartupActivity;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.information.InformationActivity;
import jp.co.zennoro.cafesnap.activity.information.OfficialInformationActivity;
import jp.co.zennoro.cafesnap.activity.profile.UserRequestedCafeActivity;
import jp.co.zennoro.cafesnap.receiver.TwoDaysLaterNotificationReceiver;
import jp.co.zennoro.cafesnap.service.FcmListenerService;
import jp.co.zennoro.cafesnap.util.DeviceTokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

    /** Lays out a list and returns its rows. */
    private static RecyclerView rows(android.app.Activity activity) {
        List<Fragment> pages = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        View page = null;
        for (Fragment f : pages) {
            if (f.getView() != null && f.getUserVisibleHint() && pager.indexOfChild(f.getView()) >= 0) {
                page = f.getView();
            }
        }
        RecyclerView list = page.findViewById(R.id.recycler_list_information);
        list.setItemAnimator(null);
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static View rowTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not in " + texts(list));
    }

    private static String tab(InformationActivity info, int i) {
        return ((TabLayout) info.findViewById(R.id.tabs)).getTabAt(i).getText().toString();
    }

    @Test
    public void homeInfoIconOpensNoticesWithUnreadCountsThatDropWhenRead() {
        loginAs(6, "ゆい");
        RootActivity root = launch();
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        SharedPreferences read = app().getSharedPreferences("informations", 0);
        waitFor(() -> read.contains("official_info_ids") && read.contains("personal_info_ids"));
        shadowOf(Looper.getMainLooper()).idle();
        View icon = toolbar.getMenu().findItem(R.id.action_information).getActionView();
        String badge = ((TextView) icon.findViewById(R.id.information_count)).getText().toString();

        icon.performClick();
        Intent open = shadowOf(root).getNextStartedActivity();
        ActivityController<InformationActivity> controller = Robolectric.buildActivity(InformationActivity.class, open).setup();
        InformationActivity info = controller.get();
        waitFor(() -> rows(info).getAdapter() != null);
        RecyclerView personal = rows(info);
        int unread = personal.getAdapter().getItemCount();
        assertEquals("あなた (" + unread + ")", tab(info, 0));
        assertEquals("公式 (3)", tab(info, 1));
        assertEquals(String.valueOf(unread + 3), badge);

        View followed = rowTitled(personal, "はなこさんがあなたをフォローしました");
        assertEquals(View.VISIBLE, followed.findViewById(R.id.btn_follow).getVisibility());
        followed.findViewById(R.id.layout_info).performClick();
        assertEquals("2", shadowOf(info).getNextStartedActivity().getStringExtra("other.user.id"));
        View liked = rowTitled(personal, "たろうさんがあなたの投稿にいいねしました");
        TextView title = liked.findViewById(R.id.txt_title);
        assertEquals(Typeface.DEFAULT_BOLD, title.getTypeface());
        liked.findViewById(R.id.layout_info).performClick();
        Intent post = shadowOf(info).getNextStartedActivity();
        assertEquals(SingleContributionActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(12, post.getIntExtra("contribution.id", 0));
        controller.pause().resume();
        assertEquals(unread == 2 ? "あなた" : "あなた (" + (unread - 2) + ")", tab(info, 0));
        assertEquals(Typeface.DEFAULT, ((TextView) rowTitled(rows(info), "たろうさんがあなたの投稿にいいねしました")
                .findViewById(R.id.txt_title)).getTypeface());

        ((ViewPager) info.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitFor(() -> rows(info).getAdapter() != null);
        rowTitled(rows(info), "フォトコンテスト開催中").findViewById(R.id.layout_info).performClick();
        Intent notice = shadowOf(info).getNextStartedActivity();
        OfficialInformationActivity detail = Robolectric.buildActivity(OfficialInformationActivity.class, notice).setup().get();
        assertEquals("フォトコンテスト開催中", ((TextView) detail.findViewById(R.id.txt_information_title)).getText().toString());
        TextView body = detail.findViewById(R.id.txt_information_body);
        assertEquals("テーマは「朝のカフェ」。応募方法は cafesnap://contest をご覧ください。", body.getText().toString());
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertEquals("cafesnap://contest", links[0].getURL());
        controller.pause().resume();
        assertEquals("公式 (2)", tab(info, 1));
    }

    @Test
    public void loggedOutUserSeesOnlyTheOfficialTab() {
        RootActivity root = launch();
        SharedPreferences read = app().getSharedPreferences("informations", 0);
        waitFor(() -> read.contains("official_info_ids"));
        shadowOf(Looper.getMainLooper()).idle();
        View icon = ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_information).getActionView();
        assertEquals("3", ((TextView) icon.findViewById(R.id.information_count)).getText().toString());
        icon.performClick();
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        assertEquals(1, ((TabLayout) info.findViewById(R.id.tabs)).getTabCount());
        assertEquals("公式", tab(info, 0));
        waitFor(() -> rows(info).getAdapter() != null);
        rowTitled(rows(info), "アプリをリニューアルしました");
    }

    @Test
    public void officialCardInTheLatestFeedOpensTheNotice() {
        RootActivity root = launch();
        waitFor(() -> {
            RecyclerView grid = root.findViewById(R.id.recycler_grid_home_contributions);
            return grid != null && grid.getAdapter() != null;
        });
        RecyclerView grid = root.findViewById(R.id.recycler_grid_home_contributions);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        View card = grid.getChildAt(0);
        assertTrue(texts(card).contains("CafeSnap公式"));
        card.findViewById(R.id.img_home_contribution).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View content = root.findViewById(R.id.content_frame);
        waitFor(() -> texts(content).contains("フォトコンテスト開催中"));
        assertEquals("公式お知らせ", root.getSupportActionBar().getTitle().toString());
        TextView body = content.findViewById(R.id.txt_information_body);
        assertEquals("テーマは「朝のカフェ」。応募方法は cafesnap://contest をご覧ください。", body.getText().toString());
        assertEquals("cafesnap://contest", ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class)[0].getURL());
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
        TabLayout tabs = info.findViewById(R.id.tabs);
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
