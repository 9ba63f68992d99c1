/*
 * Robolectric tests that drive the sign-in, profile registration and logout screens end to end.
 * They start each screen from the intent the previous screen recorded and hand results back by
 * hand. The static helpers below do that wiring: launchHome boots the start screen into the home
 * screen, signIn and answerWithStandIn run a launched screen and feed its result to the caller,
 * and the text, dialog and API helpers read screens and the server. AccountProfileJobTest imports
 * these helpers statically, so their signatures are shared by both test classes.
 */
package jp.co.zennoro.cafesnap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookActivity;
import com.google.android.material.navigation.NavigationView;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.twitter.sdk.android.core.identity.OAuthActivity;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import jp.co.zennoro.cafesnap.activity.*;
import jp.co.zennoro.cafesnap.activity.login.LoginActivity;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** J04-J06: sign-in, profile registration, logout. The profile jobs are in AccountProfileJobTest. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest extends AppTestBase {

    @Test
    public void j04TwitterLoginFromTheDrawerThenRegistrationReturnsHomeLoggedIn() {
        ActivityController<RootActivity> home = launchHome();
        RootActivity root = home.get();
        NavigationView nav = root.findViewById(R.id.navigation_view);
        // Taps the drawer item the way the menu would; for a logged-out user it starts the login
        // screen for a result.
        nav.getMenu().performIdentifierAction(R.id.drawer_login_logout, 0);
        IntentForResult toLogin = shadowOf(root).getNextStartedActivityForResult();
        LoginActivity login = setup(LoginActivity.class, toLogin.intent);
        IntentForResult toReg = signIn(login, R.id.btn_twitter_login, OAuthActivity.class);
        ProfileRegistrationActivity reg = setup(ProfileRegistrationActivity.class, toReg.intent);
        // The registration screen pre-fills the name from the SNS account only after a while, and
        // just its cafe_user prefix is known, so the full value is read afterwards.
        waitFor(() -> text(reg, R.id.edit_name).startsWith("cafe_user"));
        String name = text(reg, R.id.edit_name);
        type(reg, R.id.edit_nickname, "ついーと");
        click(reg, R.id.btn_next);
        waitFor(reg::isFinishing);
        // Results go back innermost first: registration to login, then login to home.
        answer(login, toReg, reg);
        answer(root, toLogin, login);
        // Pausing and resuming the home screen mimics returning to it, so the checks below see
        // what the home screen shows after a login.
        home.pause().resume().postResume();

        // A logged-in home shows these five tabs in this order.
        assertEquals("[記事, 新着, フォロー, ランキング, 履歴]", texts(root.findViewById(R.id.tabs)).toString());
        waitFor(() -> texts(nav.getHeaderView(0)).contains("ついーと"));
        assertTrue(texts(nav.getHeaderView(0)).contains("@" + name));
    }

    @Test
    public void j04GuestEntryFacebookErrorAndBackFromRegistration() {
        LoginActivity guest = setup(LoginActivity.class, null);
        click(guest, R.id.btn_without_login);
        // Continuing without login ends the login screen with RESULT_OK but stores no user.
        assertEquals(Activity.RESULT_OK, shadowOf(guest).getResultCode());
        assertTrue(guest.isFinishing() && !LoginStore.isLoggedIn(guest));

        LoginActivity login = setup(LoginActivity.class, null);
        click(login, R.id.btn_facebook_login);
        // The Facebook screen answers with an error, which the login screen must report in an
        // alert with this exact text.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                FacebookActivity.errorResult("x"));
        assertEquals("ログイン処理でエラーが発生しました。\n公式facebookアプリにログインしている場合には、一旦ログアウトした後再度ログインしてください。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Back from the registration returns no data: the login stays open and signed in, to choose again.
        IntentForResult toReg = signIn(login, R.id.btn_line_login, LineAuthenticationActivity.class);
        // The user is logged in as soon as the SNS sign-in answers, before the profile is
        // registered.
        assertTrue(LoginStore.isLoggedIn(login));
        ProfileRegistrationActivity reg = setup(ProfileRegistrationActivity.class, toReg.intent);
        // The back press leaves the registration screen without a result intent.
        reg.onBackPressed();
        answer(login, toReg, reg);
        assertTrue(!login.isFinishing() && LoginStore.isLoggedIn(login));
    }

    @Test
    public void j05RegistrationUploadsTheAlbumPictureThroughTheCrop() throws Exception {
        LoginActivity login = setup(LoginActivity.class, null);
        IntentForResult toReg = signIn(login, R.id.btn_facebook_login, FacebookActivity.class);
        ProfileRegistrationActivity reg = setup(ProfileRegistrationActivity.class, toReg.intent);
        waitWithClock(new File(reg.getCacheDir(), "profile.jpg")::exists); // the SNS picture, pre-filled

        // The first tap only asks for the storage permission; the second tap, after granting it,
        // opens the photo source choice.
        click(reg, R.id.img_profile);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(reg).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(reg, R.id.img_profile);
        choose(1); // アルバム
        IntentForResult gallery = shadowOf(reg).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The gallery answers with a file URI of the copied placeholder picture.
        shadowOf(reg).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(reg))));
        answerWithStandIn(reg, CropImageActivity.class);
        type(reg, R.id.edit_name, "fb_taro");
        click(reg, R.id.btn_next);
        // Saving without a nickname shows a validation dialog and keeps the screen open.
        waitFor(() -> dialogTexts().contains("入力に不備があります"));
        assertEquals("[入力に不備があります, ニックネームを入力してください, OK]", dialogTexts().toString());
        type(reg, R.id.edit_nickname, "ふぇいす");
        click(reg, R.id.btn_next);
        waitFor(reg::isFinishing);
        answer(login, toReg, reg);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        LoginUser user = LoginStore.getLoginUser(login);
        assertEquals("ふぇいす|fb_taro", user.getUserName() + "|" + user.getUniqueName());
        // The stored profile image URL must serve exactly as many bytes as the cropped file the
        // app wrote.
        assertEquals(new File(login.getFilesDir(), "image/crop_image.jpg").length(), served(user.getImageUrl()));
    }

    @Test
    public void j05LoadFailureShowsTheServersMessageAndRetryClosesTheScreen() {
        // Loading the profile for this login fails, and the dialog shows the server's message
        // under the screen's title.
        loginAs(99999, "だれか");
        ProfileRegistrationActivity broken = setup(ProfileRegistrationActivity.class, null);
        waitFor(() -> dialogTexts().contains("再試行"));
        assertEquals("[プロフィール情報が取得できませんでした。, ユーザーが見つかりません, 閉じる, 再試行]", dialogTexts().toString());
        // Retry here closes the registration screen rather than reloading it.
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(broken.isFinishing());
    }

    @Test
    public void j06LogoutFromTheDrawerLeavesTheHeaderLoggedOut() {
        loginAs(5, "けんじ");
        ActivityController<RootActivity> home = launchHome();
        RootActivity root = home.get();
        NavigationView nav = root.findViewById(R.id.navigation_view);
        waitFor(() -> texts(nav.getHeaderView(0)).contains("けんじ"));
        nav.getMenu().performIdentifierAction(R.id.drawer_login_logout, 0);
        // Logout asks for confirmation first; the positive button is the one labelled ログアウト.
        assertEquals("[ログアウト, ログアウトしますか？, キャンセル, ログアウト]", dialogTexts().toString());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);

        assertFalse(LoginStore.isLoggedIn(root));
        IntentForResult toLogin = shadowOf(root).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        // The login screen is cancelled, so the user stays logged out.
        shadowOf(root).receiveResult(toLogin.intent, Activity.RESULT_CANCELED, null);
        home.pause().resume().postResume();
        // The header's first five texts are the logged-out label and a dash for each of the two
        // counts.
        assertEquals("[未ログイン, -, 行きたい, -, 行った]", texts(nav.getHeaderView(0)).subList(0, 5).toString());
        assertEquals("ログイン", nav.getMenu().findItem(R.id.drawer_login_logout).getTitle().toString());
    }

    // --- helpers, also used by AccountProfileJobTest ---------------------------------------

    /** launch(), keeping the controller to resume the home screen as the host does. */
    static ActivityController<RootActivity> launchHome() {
        // The start screen starts the next screen only after time passes, so the main looper clock
        // is moved 2100 ms and the started intent is used to build the home screen.
        Robolectric.buildActivity(StartupActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<RootActivity> home = Robolectric.buildActivity(RootActivity.class, next).setup();
        // Window focus is given by hand, then the looper runs 500 ms more for delayed work that
        // follows.
        home.get().onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return home;
    }

    static <T extends Activity> T setup(Class<T> screen, Intent intent) {
        // The controller's setup runs create, start, postCreate, resume and visible; a null intent
        // leaves Robolectric to supply a default one.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** waitFor with the looper's clock running (ImageLoader replies and list fade-outs are delayed). */
    static void waitWithClock(BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll moves the main looper's clock 20 ms forward before checking, so timed
            // callbacks come due while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Signs in through a stand-in; returns the registration screen's intent. */
    static IntentForResult signIn(LoginActivity login, int button, Class<? extends Activity> standIn) {
        click(login, button);
        answerWithStandIn(login, standIn);
        return registrationStarted(login);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The registration screen the login starts once the server's reply has arrived. */
    static IntentForResult registrationStarted(Activity login) {
        // peek leaves the started intent queued; it is taken with getNext only once the queued
        // start is the registration screen.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null && ProfileRegistrationActivity.class.getName()
                .equals(shadowOf(login).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        return shadowOf(login).getNextStartedActivityForResult();
    }

    /** The host's part: hands a closed screen's result back. */
    static void answer(Activity host, IntentForResult started, Activity closed) {
        assertTrue(closed.isFinishing());
        // Passes the closed screen's own result code and intent, which may be null, to the host's
        // onActivityResult.
        shadowOf(host).receiveResult(started.intent, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
    }

    /** The host's part: runs the started stand-in screen and hands its result back. */
    static void answerWithStandIn(Activity host, Class<? extends Activity> standIn) {
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(standIn.getName(), started.intent.getComponent().getClassName());
        // The started screen is only created, not resumed; its onCreate must set the result and
        // finish, which answer asserts.
        answer(host, started, Robolectric.buildActivity(standIn, started.intent).create().get());
    }

    static String text(Activity activity, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            // A separator goes before every text except the first. For example, ids a, b, c give
            // A|B|C.
            out.append(id == ids[0] ? "" : "|").append(((TextView) activity.findViewById(id)).getText());
        }
        return out.toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The texts of the shown dialog. */
    static List<String> dialogTexts() {
        // Idling first lets a dialog posted to the main looper appear before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static void tapDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling lets the button's click handling, and anything it posts, run before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the shown choice dialog (PhotoSourceDialog: 0 camera, 1 album). */
    static void choose(int item) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** A picture on the device: the API replacement's placeholder PNG. */
    static File photo(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "photo.png");
        // REPLACE_EXISTING lets repeated calls copy into the same cache path.
        Files.copy(AccountJobTest.class.getResourceAsStream("/stubapi/placeholder.png"), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** The size of the picture the server now serves under that URL. */
    static long served(String url) throws Exception {
        // Reads the Content-Length header, which is -1 when the server sends none; the URL must be
        // reachable from the test JVM.
        return new URL(url).openConnection().getContentLengthLong();
    }

    /** A new user (fresh LINE session) with a registered profile, name = nickname. */
    static LoginUser newUser(String nickname) throws Exception {
        // A random access token makes each call sign in as a separate LINE session.
        JSONObject auth = api("/auth/line", "access_token", UUID.randomUUID().toString());
        LoginUser user = new LoginUser();
        user.setUserId(auth.getString("userID"));
        user.setAccessToken(auth.getString("token"));
        user.setUserName(nickname);
        user.setUniqueName(nickname);
        // The server profile gets the nickname as both nickname and name, matching the LoginUser
        // fields set above.
        api("/user/profile/edit", "userID", user.getUserId(), "token", user.getAccessToken(), "nickname", nickname, "name", nickname);
        return user;
    }

    static void follow(LoginUser who, String whomId) throws Exception {
        api("/follower/register", "loginUserID", who.getUserId(), "token", who.getAccessToken(), "followUserID", whomId);
    }

    static int followStatus(LoginUser viewer, LoginUser user) throws Exception {
        // This is the status as the viewer sees the user; the tests read 1 as following and 0 as
        // not.
        return api("/user/profile/show/" + user.getUserId() + "?loginUserID=" + viewer.getUserId()).getInt("status");
    }

    static void layOut(View view, int height) {
        // Measures at an exact 1080 px width and the given height, then lays out at the origin, so
        // a RecyclerView creates rows for that height without a real window.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }
}
