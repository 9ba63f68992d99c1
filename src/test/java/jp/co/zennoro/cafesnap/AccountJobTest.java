package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookActivity;
import com.google.android.material.navigation.NavigationView;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.twitter.sdk.android.core.identity.OAuthActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import jp.co.zennoro.cafesnap.activity.ProfileRegistrationActivity;
import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.StartupActivity;
import jp.co.zennoro.cafesnap.activity.login.LoginActivity;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7 (J04-J06): sign-in, profile registration, logout. The profile jobs are in AccountJobTest2. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest extends AppTestBase {

    @Test
    public void j04TwitterLoginFromTheDrawerRegistersAndReturnsHomeLoggedIn() {
        ActivityController<RootActivity> home = launchHome();
        RootActivity root = home.get();
        NavigationView nav = root.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.drawer_login_logout, 0);
        IntentForResult toLogin = shadowOf(root).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        login.findViewById(R.id.btn_twitter_login).performClick();
        answerWithStandIn(login, OAuthActivity.class);
        IntentForResult toRegistration = nextForResult(login);
        ProfileRegistrationActivity registration = setup(ProfileRegistrationActivity.class, toRegistration.intent);
        waitFor(() -> text(registration, R.id.edit_name).startsWith("cafe_user"));
        String name = text(registration, R.id.edit_name);
        type(registration, R.id.edit_nickname, "ついーと");
        registration.findViewById(R.id.btn_next).performClick();
        waitFor(registration::isFinishing);
        answer(login, toRegistration, registration);
        answer(root, toLogin, login);
        home.pause().resume().postResume();

        assertEquals("[記事, 新着, フォロー, ランキング, 履歴]", texts(root.findViewById(R.id.tabs)).toString());
        assertEquals("ログアウト", nav.getMenu().findItem(R.id.drawer_login_logout).getTitle().toString());
        waitFor(() -> texts(nav.getHeaderView(0)).contains("ついーと"));
        assertTrue(texts(nav.getHeaderView(0)).contains("@" + name));
    }

    @Test
    public void j04GuestEntryProviderFailuresAndBackFromRegistrationSignsOutAgain() {
        LoginActivity guest = Robolectric.buildActivity(LoginActivity.class).setup().get();
        guest.findViewById(R.id.btn_without_login).performClick();
        assertTrue(guest.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guest).getResultCode());
        assertFalse(LoginStore.isLoggedIn(guest));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_facebook_login).performClick();
        shadowOf(login).receiveResult(nextForResult(login).intent, Activity.RESULT_OK, FacebookActivity.errorResult("x"));
        assertEquals("ログイン処理でエラーが発生しました。\n公式facebookアプリにログインしている場合には、一旦ログアウトした後再度ログインしてください。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        login.findViewById(R.id.btn_line_login).performClick();
        shadowOf(login).receiveResult(nextForResult(login).intent, Activity.RESULT_CANCELED, LineAuthenticationActivity.cancelResult());
        assertFalse(login.isFinishing());

        // Back from the registration returns no data: the new user is signed out and the login closes.
        login.findViewById(R.id.btn_line_login).performClick();
        answerWithStandIn(login, LineAuthenticationActivity.class);
        IntentForResult toRegistration = nextForResult(login);
        assertTrue(LoginStore.isLoggedIn(login));
        ProfileRegistrationActivity registration = setup(ProfileRegistrationActivity.class, toRegistration.intent);
        registration.onBackPressed();
        answer(login, toRegistration, registration);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertFalse(LoginStore.isLoggedIn(login));
    }

    @Test
    public void j05RegistrationAfterFacebookLoginUploadsTheAlbumPictureThroughTheCrop() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_facebook_login).performClick();
        answerWithStandIn(login, FacebookActivity.class);
        IntentForResult toRegistration = nextForResult(login);
        ProfileRegistrationActivity registration = setup(ProfileRegistrationActivity.class, toRegistration.intent);
        waitWithClock(new File(registration.getCacheDir(), "profile.jpg")::exists); // the SNS picture, pre-filled

        registration.findViewById(R.id.img_profile).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(registration).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        registration.findViewById(R.id.img_profile).performClick();
        chooseInDialog("アルバム");
        IntentForResult gallery = shadowOf(registration).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(registration).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(registration))));
        answerWithStandIn(registration, CropImageActivity.class);
        type(registration, R.id.edit_name, "fb_taro");
        type(registration, R.id.edit_nickname, "ふぇいす");
        registration.findViewById(R.id.btn_next).performClick();
        waitFor(registration::isFinishing);
        assertEquals("ふぇいす", shadowOf(registration).getResultIntent().getStringExtra("nickname"));
        answer(login, toRegistration, registration);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        LoginUser user = LoginStore.getLoginUser(login);
        assertEquals("ふぇいす|fb_taro", user.getUserName() + "|" + user.getUniqueName());
        assertArrayEquals(Files.readAllBytes(new File(login.getFilesDir(), "image/crop_image.jpg").toPath()),
                read(new URL(user.getImageUrl()).openStream()));
    }

    @Test
    public void j05RegistrationShowsTheServersInputErrorAndClosesOnRetryAfterALoadFailure() {
        loginAs(6, "ゆい");
        ProfileRegistrationActivity registration = Robolectric.buildActivity(ProfileRegistrationActivity.class).setup().get();
        waitFor(() -> text(registration, R.id.edit_nickname).equals("ゆい"));
        type(registration, R.id.edit_nickname, "");
        registration.findViewById(R.id.btn_next).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("[入力に不備があります, ニックネームを入力してください, OK]", dialogTexts().toString());

        loginAs(99999, "だれか");
        ProfileRegistrationActivity broken = Robolectric.buildActivity(ProfileRegistrationActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("[プロフィール情報が取得できませんでした。, ユーザーが見つかりません, 閉じる, 再試行]", dialogTexts().toString());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(broken.isFinishing());
    }

    @Test
    public void j06LogoutFromTheDrawerAfterConfirmingLeavesTheHeaderLoggedOut() {
        loginAs(5, "けんじ");
        ActivityController<RootActivity> home = launchHome();
        RootActivity root = home.get();
        NavigationView nav = root.findViewById(R.id.navigation_view);
        waitFor(() -> texts(nav.getHeaderView(0)).contains("けんじ"));
        nav.getMenu().performIdentifierAction(R.id.drawer_login_logout, 0);
        assertEquals("[ログアウト, ログアウトしますか？, キャンセル, ログアウト]", dialogTexts().toString());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);

        assertFalse(LoginStore.isLoggedIn(root));
        IntentForResult toLogin = shadowOf(root).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName() + " 10000", toLogin.intent.getComponent().getClassName() + " " + toLogin.requestCode);
        shadowOf(root).receiveResult(toLogin.intent, Activity.RESULT_CANCELED, null);
        home.pause().resume().postResume();
        assertEquals("[未ログイン, -, 行きたい, -, 行った]", texts(nav.getHeaderView(0)).subList(0, 5).toString());
        assertEquals("ログイン", nav.getMenu().findItem(R.id.drawer_login_logout).getTitle().toString());
    }

    // --- helpers, also used by AccountJobTest2 ---------------------------------------------

    /** launch(), keeping the home screen's controller so the test can resume it as the host does. */
    static ActivityController<RootActivity> launchHome() {
        Robolectric.buildActivity(StartupActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<RootActivity> home = Robolectric.buildActivity(RootActivity.class, next).setup();
        home.get().onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return home;
    }

    static <T extends Activity> T setup(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** waitFor with the main looper's clock running (Volley's ImageLoader and the list fade-outs are delayed). */
    static void waitWithClock(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** The screen host starts for a result once the server's reply has arrived. */
    static IntentForResult nextForResult(Activity host) {
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        return shadowOf(host).getNextStartedActivityForResult();
    }

    /** The host's part: hands what the closed screen set as its result back to the screen that started it. */
    static void answer(Activity host, IntentForResult started, Activity closed) {
        assertTrue(closed.isFinishing());
        shadowOf(host).receiveResult(started.intent, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
    }

    /** The host's part: runs the stand-in screen host started for a result and hands its answer back. */
    static void answerWithStandIn(Activity host, Class<? extends Activity> standIn) {
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(standIn.getName(), started.intent.getComponent().getClassName());
        answer(host, started, Robolectric.buildActivity(standIn, started.intent).create().get());
    }

    static String text(Activity activity, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            out.append(id == ids[0] ? "" : "|").append(((TextView) activity.findViewById(id)).getText());
        }
        return out.toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static List<String> dialogTexts() {
        shadowOf(Looper.getMainLooper()).idle();
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static void tapDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the item of the shown choice dialog (PhotoSourceDialog). */
    static void chooseInDialog(String item) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    /** A picture on the device: the API replacement's placeholder PNG. */
    static File photo(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "photo.png");
        Files.copy(AccountJobTest.class.getResourceAsStream("/stubapi/placeholder.png"), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Setup straight through the API replacement, for state the job under test only reads. */
    static JSONObject api(String path, String... form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API.apiBaseUrl() + path).openConnection();
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        assertEquals(200, connection.getResponseCode());
        return new JSONObject(new String(read(connection.getInputStream()), "UTF-8"));
    }

    /** A new user with a fresh LINE session and a registered profile (name = nickname). */
    static LoginUser newUser(String nickname) throws Exception {
        JSONObject auth = api("/auth/line", "access_token", UUID.randomUUID().toString());
        LoginUser user = new LoginUser();
        user.setUserId(auth.getString("userID"));
        user.setAccessToken(auth.getString("token"));
        user.setUserName(nickname);
        user.setUniqueName(nickname);
        api("/user/profile/edit", "userID", user.getUserId(), "token", user.getAccessToken(), "nickname", nickname, "name", nickname);
        return user;
    }

    static void follow(LoginUser who, LoginUser whom) throws Exception {
        api("/follower/register", "loginUserID", who.getUserId(), "token", who.getAccessToken(), "followUserID", whom.getUserId());
    }

    /** 1 when the viewer follows the user, as the server has it. */
    static int followStatus(LoginUser viewer, LoginUser user) throws Exception {
        return api("/user/profile/show/" + user.getUserId() + "?loginUserID=" + viewer.getUserId()).getInt("status");
    }

    static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }
}
