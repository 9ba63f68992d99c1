/*
 * Checks reminder alarms, push notifications and the notices screen under Robolectric. The helpers
 * read the shadow notification and alarm managers, fire pending intents and return the intents
 * those intents carried. They also lay out the list of the visible notices tab at a fixed size, so
 * its rows exist as children that can be read. Tests move from screen to screen by taking the next
 * intent an activity started and building the target activity from it with Robolectric. Unread
 * counts are checked in the tab titles and the toolbar badge before and after rows are opened.
 */
package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.StartupActivity;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.information.InformationActivity;
import jp.co.zennoro.cafesnap.activity.information.OfficialInformationActivity;
import jp.co.zennoro.cafesnap.activity.profile.UserRequestedCafeActivity;
import jp.co.zennoro.cafesnap.information.AnnouncementFragment;
import jp.co.zennoro.cafesnap.receiver.TwoDaysLaterNotificationReceiver;
import jp.co.zennoro.cafesnap.receiver.WeeklyNotificationReceiver;
import jp.co.zennoro.cafesnap.service.FcmListenerService;
import jp.co.zennoro.cafesnap.util.DeviceTokenManager;
import jp.co.zennoro.cafesnap.util.LoginStore;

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
        // Looks up the notification posted under this fixed tag and id 0. Any later post under the
        // same tag and id replaces the earlier one, so this returns the latest notification, or
        // null when there is none or it was cancelled.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification("CafeSnap", 0);
    }

    private static String text(Notification n) {
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Taps a notification; returns the screens it starts, bottom first. */
    private static Intent[] tap(Notification n) throws Exception {
        // Firing the PendingIntent records every intent it carries, so a notification built with a
        // back stack yields two intents, with index 0 as the bottom screen.
        n.contentIntent.send();
        return shadowOf(n.contentIntent).getSavedIntents();
    }

    private static ScheduledAlarm alarmFor(Class<?> receiver) {
        // Matches each scheduled alarm by the class name of the receiver its PendingIntent
        // targets. It returns null when none matches, which the logged-in test relies on.
        for (ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The push host delivers a message to the service. */
    private static void push(String type, String message) {
        // Builds the data payload the messaging service reads. A null type leaves the "type" key
        // out entirely, rather than storing a null value.
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        if (type != null) {
            data.put("type", type);
        }
        // The Firebase helper wraps the data in a message intent, so the service handles it as a
        // delivered push. The arguments give start flags 0 and start id 1.
        Robolectric.buildService(FcmListenerService.class,
                FirebaseMessagingService.messageIntent(app(), FcmListenerService.class, data)).create().startCommand(0, 1);
    }

    private static <T extends View> T laidOut(T view) {
        // Exact 1080 by 4000 specs give the view a size without a window, so a RecyclerView binds
        // enough rows to be found as children.
        view.requestLayout();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view;
    }

    /** The list of the tab on screen, laid out. */
    private static RecyclerView rows(InformationActivity info) {
        ViewPager pager = info.findViewById(R.id.viewpager);
        for (Fragment f : info.getSupportFragmentManager().getFragments()) {
            // The tab on screen is the user-visible fragment whose view is a direct child of the
            // pager. Checking the parent skips fragments whose views are not attached there.
            if (f.getUserVisibleHint() && f.getView() != null && f.getView().getParent() == pager) {
                RecyclerView list = f.getView().findViewById(R.id.recycler_list_information);
                // With no item animator, changed or removed rows do not linger as extra children
                // while an animation runs.
                list.setItemAnimator(null);
                return laidOut(list);
            }
        }
        throw new AssertionError("no tab shown");
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // The texts of each row are compared as list elements, so the title must equal one
            // text exactly, not just appear inside one.
            if (texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not in " + texts(list));
    }

    private static String tab(InformationActivity info, int i) {
        return ((TabLayout) info.findViewById(R.id.tabs)).getTabAt(i).getText().toString();
    }

    private static String link(TextView body) {
        // Takes the first URLSpan in the body and throws if the body holds no link.
        return ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class)[0].getURL();
    }

    @Test
    public void homeInfoIconOpensNoticesWithUnreadCountsThatDropWhenRead() {
        loginAs(6, "ゆい");
        RootActivity root = launch();
        SharedPreferences ids = app().getSharedPreferences("informations", 0);
        // Both id lists must exist in the "informations" preferences before the badge is read.
        // Idling the main looper afterwards lets posted UI updates land on the toolbar.
        waitFor(() -> ids.contains("official_info_ids") && ids.contains("personal_info_ids"));
        shadowOf(Looper.getMainLooper()).idle();
        View icon = ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_information).getActionView();
        String badge = ((TextView) icon.findViewById(R.id.information_count)).getText().toString();
        icon.performClick();
        ActivityController<InformationActivity> controller =
                Robolectric.buildActivity(InformationActivity.class, shadowOf(root).getNextStartedActivity()).setup();
        InformationActivity info = controller.get();
        waitFor(() -> rows(info).getAdapter() != null);
        RecyclerView personal = rows(info);
        int unread = personal.getAdapter().getItemCount();
        // The badge must equal the personal row count plus the 3 official notices. For example, 2
        // personal rows give a badge of "5".
        assertEquals(String.valueOf(unread + 3), badge);
        assertEquals("あなた (" + unread + ")", tab(info, 0));
        assertEquals("公式 (3)", tab(info, 1));

        assertEquals(View.VISIBLE, row(personal, "はなこさんがあなたをフォローしました").findViewById(R.id.btn_follow).getVisibility());
        View liked = row(personal, "たろうさんがあなたの投稿にいいねしました");
        // An unread row has a bold title. After the row is opened and the screen resumes, the same
        // title must use the default typeface.
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) liked.findViewById(R.id.txt_title)).getTypeface());
        liked.findViewById(R.id.layout_info).performClick();
        Intent post = shadowOf(info).getNextStartedActivity();
        assertEquals(SingleContributionActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(12, post.getIntExtra("contribution.id", 0));
        // Resuming makes the screen recount its unread rows. When the count reaches zero the tab
        // drops the bracket entirely, so a single unread row becomes plain あなた.
        controller.pause().resume();
        assertEquals(unread == 1 ? "あなた" : "あなた (" + (unread - 1) + ")", tab(info, 0));
        assertEquals(Typeface.DEFAULT, ((TextView) row(rows(info), "たろうさんがあなたの投稿にいいねしました")
                .findViewById(R.id.txt_title)).getTypeface());

        ((ViewPager) info.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitFor(() -> rows(info).getAdapter() != null);
        row(rows(info), "フォトコンテスト開催中").findViewById(R.id.layout_info).performClick();
        OfficialInformationActivity detail = Robolectric.buildActivity(OfficialInformationActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        assertEquals("フォトコンテスト開催中", ((TextView) detail.findViewById(R.id.txt_information_title)).getText().toString());
        assertEquals("cafesnap://contest", link(detail.findViewById(R.id.txt_information_body)));
        // Picasso batches its replies for 200 ms of the (paused) clock.
        ImageView image = detail.findViewById(R.id.img_information);
        // Each check advances the paused main looper by 250 ms, which is past the 200 ms batch,
        // and repeats until the image has a drawable.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return image.getDrawable() != null;
        });
        assertEquals("PicassoDrawable", image.getDrawable().getClass().getSimpleName());
        controller.pause().resume();
        // Reading one official notice lowers that tab's count from 3 to 2.
        assertEquals("公式 (2)", tab(info, 1));
    }

    @Test
    public void officialCardInTheLatestFeedOpensTheNotice() {
        RootActivity root = launch();
        waitFor(() -> root.findViewById(R.id.recycler_grid_home_contributions) != null
                && ((RecyclerView) root.findViewById(R.id.recycler_grid_home_contributions)).getAdapter() != null);
        // The first card of the latest feed must be the official one. Clicking its image replaces
        // the content frame in place, and the notice text, title and link are then read from
        // there.
        View card = laidOut((RecyclerView) root.findViewById(R.id.recycler_grid_home_contributions)).getChildAt(0);
        assertTrue(texts(card).contains("CafeSnap公式"));
        card.findViewById(R.id.img_home_contribution).performClick();

        View content = root.findViewById(R.id.content_frame);
        waitFor(() -> texts(content).contains("フォトコンテスト開催中"));
        assertEquals("公式お知らせ", root.getSupportActionBar().getTitle().toString());
        assertEquals("cafesnap://contest", link(content.findViewById(R.id.txt_information_body)));
    }

    @Test
    public void remindersScheduledByTheSplashShowNotificationsThatOpenTheApp() throws Exception {
        launch();
        // Calendar uses the default time zone, so the fields read below are local time.
        Calendar at = Calendar.getInstance();
        ScheduledAlarm twoDays = alarmFor(TwoDaysLaterNotificationReceiver.class);
        at.setTimeInMillis(twoDays.getTriggerAtMs());
        // The expected string is built as hour + ":0" + minute, so a trigger at 20 h 7 min reads
        // "20:07".
        assertEquals("20:07", at.get(Calendar.HOUR_OF_DAY) + ":0" + at.get(Calendar.MINUTE));
        twoDays.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("お気に入りのカフェは見つかりましたか？便利な検索からカフェを探してみよう！", text(shown()));
        Intent started = tap(shown())[0];
        assertEquals(StartupActivity.class.getName(), started.getComponent().getClassName());
        // Both task flags must be set and no other flags, so the tap restarts the app from the
        // startup screen in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());

        ScheduledAlarm weekly = alarmFor(WeeklyNotificationReceiver.class);
        at.setTimeInMillis(weekly.getTriggerAtMs());
        // Calendar.SUNDAY is 1, so a weekly trigger on Sunday at 21 h must read "1 21".
        assertEquals(Calendar.SUNDAY + " 21", at.get(Calendar.DAY_OF_WEEK) + " " + at.get(Calendar.HOUR_OF_DAY));
        // The weekly alarm repeats every seven days.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, weekly.getIntervalMs());
        weekly.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("おすすめカフェの写真を投稿してみよう！", text(shown()));
        assertEquals(StartupActivity.class.getName(), tap(shown())[0].getComponent().getClassName());
    }

    @Test
    public void noTwoDaysReminderForALoggedInUser() {
        loginAs(3, "たろう");
        launch();
        // A logged-in user gets the weekly alarm but no two-day alarm.
        assertNull(alarmFor(TwoDaysLaterNotificationReceiver.class));
        assertNotNull(alarmFor(WeeklyNotificationReceiver.class));
    }

    @Test
    public void pushMessagesShowNotificationsThatOpenTheirScreens() throws Exception {
        loginAs(5, "けんじ");
        // Type "1" must open the notices screen on the official tab.
        push("1", "新しいお知らせがあります");
        assertEquals("新しいお知らせがあります", text(shown()));
        // The tap yields a two-screen stack: the root screen underneath and the notices screen on
        // top.
        Intent[] stack = tap(shown());
        assertEquals(RootActivity.class.getName(), stack[0].getComponent().getClassName());
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, stack[1]).setup().get();
        TabLayout tabs = info.findViewById(R.id.tabs);
        assertTrue(tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString().startsWith("公式"));
        assertNull("opening the notices clears the notification", shown());

        push("0", "いいねがつきました");
        // Type "0" targets the notices screen at position 0.
        assertEquals(0, tap(shown())[1].getIntExtra("information.position", -1));
        push("2", "登録したカフェが公開されました");
        // Type "2" opens the screen for cafes the user requested.
        assertEquals(UserRequestedCafeActivity.class.getName(), tap(shown())[1].getComponent().getClassName());

        // A new-token intent must make the service store the token at once. The sent flag is set
        // only afterwards, so the test waits for it.
        Robolectric.buildService(FcmListenerService.class,
                FirebaseMessagingService.newTokenIntent(app(), FcmListenerService.class, "push-token-j03")).create().startCommand(0, 1);
        assertEquals("push-token-j03", DeviceTokenManager.getDeviceToken(app()));
        waitFor(() -> DeviceTokenManager.hasTokenBeenSent(app()));
    }

    @Test
    public void aSavedTokenNotYetSentIsSentOnAnOrdinaryStart() {
        // This user has a token saved but not yet sent, and an ordinary launch must send it.
        signInNewUser("token-start");
        DeviceTokenManager.saveDeviceToken(app(), "push-token-start");
        launch();
        waitFor(() -> DeviceTokenManager.hasTokenBeenSent(app()));
    }

    @Test
    public void emptyNoticesTabShowsTheListAfterARefreshBringsANotice() {
        LoginStore.LoginUser me = signInNewUser("notice-empty");
        // Built from an empty intent, the notices screen opens on its default tab. The fragment
        // for the user's own notices is then picked by its type.
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, new Intent()).setup().get();
        Fragment yours = info.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AnnouncementFragment).findFirst().get();
        View empty = yours.getView().findViewById(R.id.txt_empty_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // Another user follows the new user through the API, which creates one personal notice.
        // The refresh must fetch it, replace the empty view with the list, and hide the empty
        // text.
        api("/follower/register", "loginUserID", "2", "token", "token-2", "followUserID", me.getUserId());
        ((AnnouncementFragment) yours).onRefresh();
        waitFor(() -> rows(info).getAdapter() != null);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void pushIsDroppedWhenLoggedOutOrWithoutAType() {
        // While logged out, even a typed message posts nothing. Once logged in, a message with no
        // type also posts nothing.
        push("0", "ログアウト中");
        assertNull(shown());
        loginAs(5, "けんじ");
        push(null, "種類なし");
        assertNull(shown());
    }
}
