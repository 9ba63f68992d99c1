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
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookActivity;
import com.google.android.material.navigation.NavigationView;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;
import com.google.android.material.tabs.TabLayout;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.twitter.sdk.android.core.identity.OAuthActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.zennoro.cafesnap.activity.ProfileRegistrationActivity;
import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.StartupActivity;
import jp.co.zennoro.cafesnap.activity.login.LoginActivity;
import jp.co.zennoro.cafesnap.activity.profile.EditProfileActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileFollowerActivity;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.FollowButton;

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

/** Issue 7, account jobs J04-J11: sign-in, profile registration, logout, profiles, follows. */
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
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        IntentForResult toRegistration = shadowOf(login).getNextStartedActivityForResult();
        ProfileRegistrationActivity registration = Robolectric.buildActivity(ProfileRegistrationActivity.class,
                toRegistration.intent).setup().get();
        EditText name = registration.findViewById(R.id.edit_name);
        waitFor(() -> name.length() > 0);
        assertTrue(name.getText().toString(), name.getText().toString().startsWith("cafe_user"));
        ((EditText) registration.findViewById(R.id.edit_nickname)).setText("ついーと");
        registration.findViewById(R.id.btn_next).performClick();
        waitFor(registration::isFinishing);
        shadowOf(login).receiveResult(toRegistration.intent, shadowOf(registration).getResultCode(),
                shadowOf(registration).getResultIntent());
        assertTrue(login.isFinishing());
        shadowOf(root).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        home.pause().resume().postResume();

        assertEquals("[記事, 新着, フォロー, ランキング, 履歴]", tabTitles(root).toString());
        assertEquals("ログアウト", nav.getMenu().findItem(R.id.drawer_login_logout).getTitle().toString());
        TextView nickname = nav.getHeaderView(0).findViewById(R.id.txt_user_nickname);
        waitFor(() -> "ついーと".equals(nickname.getText().toString()));
        assertEquals("@" + name.getText(), ((TextView) nav.getHeaderView(0).findViewById(R.id.txt_user_name)).getText().toString());
    }

    @Test
    public void j04LoginScreenGuestEntryProviderFailuresAndBackFromRegistration() {
        LoginActivity guest = Robolectric.buildActivity(LoginActivity.class).setup().get();
        guest.findViewById(R.id.btn_without_login).performClick();
        assertTrue(guest.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guest).getResultCode());
        assertFalse(LoginStore.isLoggedIn(guest));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_facebook_login).performClick();
        IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, FacebookActivity.errorResult("denied"));
        assertEquals("ログイン処理でエラーが発生しました。\n公式facebookアプリにログインしている場合には、一旦ログアウトした後再度ログインしてください。",
                shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        login.findViewById(R.id.btn_line_login).performClick();
        IntentForResult line = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(line.intent, Activity.RESULT_CANCELED, LineAuthenticationActivity.cancelResult());
        assertFalse(login.isFinishing());

        // Back from the registration (no data) signs the new user out again and closes the login.
        login.findViewById(R.id.btn_line_login).performClick();
        answerWithStandIn(login, LineAuthenticationActivity.class);
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        assertTrue(LoginStore.isLoggedIn(login));
        IntentForResult toRegistration = shadowOf(login).getNextStartedActivityForResult();
        ProfileRegistrationActivity registration = Robolectric.buildActivity(ProfileRegistrationActivity.class,
                toRegistration.intent).setup().get();
        registration.onBackPressed();
        assertTrue(registration.isFinishing());
        shadowOf(login).receiveResult(toRegistration.intent, shadowOf(registration).getResultCode(),
                shadowOf(registration).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertFalse(LoginStore.isLoggedIn(login));
    }

    @Test
    public void j05RegistrationAfterFacebookLoginUploadsTheAlbumPictureThroughTheCrop() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_facebook_login).performClick();
        answerWithStandIn(login, FacebookActivity.class);
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        IntentForResult toRegistration = shadowOf(login).getNextStartedActivityForResult();
        ProfileRegistrationActivity registration = Robolectric.buildActivity(ProfileRegistrationActivity.class,
                toRegistration.intent).setup().get();
        File snsPicture = new File(registration.getCacheDir(), "profile.jpg");
        waitWithClock(snsPicture::exists);

        registration.findViewById(R.id.img_profile).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(registration).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        registration.findViewById(R.id.img_profile).performClick();
        chooseInDialog("アルバム");
        IntentForResult gallery = shadowOf(registration).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(registration).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(albumPhoto())));
        answerWithStandIn(registration, CropImageActivity.class);

        ((EditText) registration.findViewById(R.id.edit_name)).setText("fb_taro");
        ((EditText) registration.findViewById(R.id.edit_nickname)).setText("ふぇいす");
        registration.findViewById(R.id.btn_next).performClick();
        waitFor(registration::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        assertEquals("ふぇいす", shadowOf(registration).getResultIntent().getStringExtra("nickname"));
        shadowOf(login).receiveResult(toRegistration.intent, Activity.RESULT_OK, shadowOf(registration).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        LoginStore.LoginUser user = LoginStore.getLoginUser(RuntimeEnvironment.getApplication());
        assertEquals("ふぇいす", user.getUserName());
        assertEquals("fb_taro", user.getUniqueName());
        byte[] cropped = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "image/crop_image.jpg").toPath());
        assertTrue(user.getImageUrl(), user.getImageUrl().contains("/images/up/"));
        assertArrayEquals(cropped, readUrl(user.getImageUrl()));
    }

    @Test
    public void j05RegistrationShowsTheServersInputErrorAndCloseOnRetryAfterALoadFailure() {
        loginAs(6, "ゆい");
        ProfileRegistrationActivity registration = Robolectric.buildActivity(ProfileRegistrationActivity.class).setup().get();
        EditText nickname = registration.findViewById(R.id.edit_nickname);
        waitFor(() -> nickname.length() > 0);
        nickname.setText("");
        registration.findViewById(R.id.btn_next).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("[入力に不備があります, ニックネームを入力してください, OK]", dialogTexts().toString());
        assertFalse(registration.isFinishing());

        loginAs(99999, "だれか");
        ProfileRegistrationActivity broken = Robolectric.buildActivity(ProfileRegistrationActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("[プロフィール情報が取得できませんでした。, ユーザーが見つかりません, 閉じる, 再試行]", dialogTexts().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broken.isFinishing());
    }

    @Test
    public void j06LogoutFromTheDrawerAfterConfirmingLeavesTheHeaderLoggedOut() {
        loginAs(5, "けんじ");
        ActivityController<RootActivity> home = launchHome();
        RootActivity root = home.get();
        NavigationView nav = root.findViewById(R.id.navigation_view);
        TextView nickname = nav.getHeaderView(0).findViewById(R.id.txt_user_nickname);
        waitFor(() -> "けんじ".equals(nickname.getText().toString()));

        nav.getMenu().performIdentifierAction(R.id.drawer_login_logout, 0);
        assertEquals("[ログアウト, ログアウトしますか？, キャンセル, ログアウト]", dialogTexts().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(LoginStore.isLoggedIn(root));
        IntentForResult toLogin = shadowOf(root).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        assertEquals(10000, toLogin.requestCode);
        shadowOf(root).receiveResult(toLogin.intent, Activity.RESULT_CANCELED, null);
        home.pause().resume().postResume();
        assertEquals("未ログイン", nickname.getText().toString());
        assertEquals("-", ((TextView) nav.getHeaderView(0).findViewById(R.id.txt_wishcount)).getText().toString());
        assertEquals("ログイン", nav.getMenu().findItem(R.id.drawer_login_logout).getTitle().toString());
    }

    @Test
    public void j07OwnProfileFromTheDrawerHeaderThenAnotherUsersProfileWithPostsAndFollowState() throws Exception {
        LoginStore.LoginUser me = signUp("ぷろふ");
        apiPost("/follower/register", "loginUserID", me.getUserId(), "token", me.getAccessToken(), "followUserID", "2");
        RootActivity root = launchHome().get();
        NavigationView nav = root.findViewById(R.id.navigation_view);
        nav.getHeaderView(0).findViewById(R.id.header_drawer).performClick();
        ProfileActivity own = Robolectric.buildActivity(ProfileActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        waitFor(() -> text(own, R.id.txt_contribution_count).length() > 0);
        assertEquals("ぷろふ", text(own, R.id.txt_profile_information_user_nickname));
        assertEquals("0 投稿|1\nフォロー|0\nフォロワー|0\nお気に入り", text(own, R.id.txt_contribution_count) + "|"
                + text(own, R.id.btn_follow_count) + "|" + text(own, R.id.btn_follower_count) + "|" + text(own, R.id.btn_favorite_count));
        assertTrue(own.findViewById(R.id.btn_profile_information_edit).isShown());
        assertFalse(own.findViewById(R.id.btn_follow).isShown());

        own.findViewById(R.id.btn_follow_count).performClick();
        ProfileFollowerActivity following = Robolectric.buildActivity(ProfileFollowerActivity.class,
                shadowOf(own).getNextStartedActivity()).setup().get();
        RecyclerView rows = following.findViewById(R.id.list_view);
        waitWithClock(() -> rows.getAdapter() != null);
        layOut(rows);
        assertEquals("[はなこ, hanako, フォロー]", texts(rows.getChildAt(0)).toString());
        assertTrue(((FollowButton) rows.getChildAt(0).findViewById(R.id.btn_follow)).isChecked());
        rows.getChildAt(0).performClick();

        ProfileActivity other = Robolectric.buildActivity(ProfileActivity.class, shadowOf(following).getNextStartedActivity()).setup().get();
        waitFor(() -> text(other, R.id.txt_contribution_count).length() > 0);
        JSONObject shown = new JSONObject(apiGet("/user/profile/show/2?loginUserID=" + me.getUserId()));
        assertEquals("はなこ|hanako|東京|喫茶店|ナポリタン|週末は喫茶店めぐり。|カフェマスター", text(other, R.id.txt_profile_information_user_nickname)
                + "|" + text(other, R.id.txt_profile_information_user_name) + "|" + text(other, R.id.txt_profile_area)
                + "|" + text(other, R.id.txt_profile_genre) + "|" + text(other, R.id.txt_profile_menu)
                + "|" + text(other, R.id.txt_profile_information_referral) + "|" + text(other, R.id.txt_award_title));
        assertTrue(other.findViewById(R.id.img_award_title).isShown());
        assertEquals("https://hanako.example/", ((TextView) other.findViewById(R.id.txt_profile_information_url)).getUrls()[0].getURL());
        assertEquals(shown.getJSONObject("totals").getInt("posts") + " 投稿", text(other, R.id.txt_contribution_count));
        assertEquals(shown.getJSONObject("totals").getInt("followed") + "\nフォロワー", text(other, R.id.btn_follower_count));
        assertEquals("フォロー中", text(other, R.id.btn_follow));
        assertFalse(other.findViewById(R.id.btn_profile_information_edit).isShown());
        assertFalse(other.findViewById(R.id.txt_profile_followed).isShown());
        RecyclerView grid = other.findViewById(R.id.list_profile_contributions);
        waitWithClock(() -> grid.getAdapter() != null);
        assertEquals(Math.min(10, shown.getJSONObject("totals").getInt("posts")), grid.getAdapter().getItemCount());
        assertEquals("[\"2\"]", PreferenceManager.getDefaultSharedPreferences(other).getString("userHistory", null));
    }

    @Test
    public void j08EditEveryFieldAndACameraPictureThenTheProfileReloads() throws Exception {
        LoginStore.LoginUser me = signUp("へんしゅう");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> profile.findViewById(R.id.btn_profile_information_edit).isShown());
        profile.findViewById(R.id.btn_profile_information_edit).performClick();
        IntentForResult toEdit = shadowOf(profile).getNextStartedActivityForResult();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, toEdit.intent).setup().get();
        EditText name = edit.findViewById(R.id.edit_name);
        waitFor(() -> name.length() > 0);
        assertEquals("へんしゅう_name|へんしゅう", name.getText() + "|" + text(edit, R.id.edit_nickname));

        name.setText("edited_name");
        ((EditText) edit.findViewById(R.id.edit_nickname)).setText("へんしゅう済");
        ((EditText) edit.findViewById(R.id.edit_area)).setText("京都");
        ((EditText) edit.findViewById(R.id.edit_genre)).setText("和カフェ");
        ((EditText) edit.findViewById(R.id.edit_menu)).setText("抹茶ラテ");
        ((EditText) edit.findViewById(R.id.edit_url)).setText("https://edited.example/");
        ((EditText) edit.findViewById(R.id.edit_introduction)).setText("抹茶が好きです。");
        assertEquals("42", text(edit, R.id.txt_count));
        edit.findViewById(R.id.img_profile).performClick();
        chooseInDialog("写真を撮る");
        IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = new File(edit.getExternalFilesDir(null), "image/camera_photo.jpg");
        Files.copy(albumPhoto().toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The host's part: the manifest's FileProvider serves the camera's file to the crop screen.
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(
                (Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> open(photo));
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        answerWithStandIn(edit, CropImageActivity.class);
        edit.findViewById(R.id.btn_finish_edit_profile).performClick();
        waitFor(edit::isFinishing);
        shadowOf(profile).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        waitFor(() -> text(profile, R.id.txt_profile_information_user_nickname).equals("へんしゅう済"));
        assertEquals("edited_name|京都|和カフェ|抹茶ラテ|抹茶が好きです。|https://edited.example/",
                text(profile, R.id.txt_profile_information_user_name) + "|" + text(profile, R.id.txt_profile_area)
                + "|" + text(profile, R.id.txt_profile_genre) + "|" + text(profile, R.id.txt_profile_menu)
                + "|" + text(profile, R.id.txt_profile_information_referral) + "|" + text(profile, R.id.txt_profile_information_url));
        JSONObject shown = new JSONObject(apiGet("/user/profile/show/" + me.getUserId()));
        assertArrayEquals(Files.readAllBytes(new File(edit.getFilesDir(), "image/crop_image.jpg").toPath()),
                readUrl(shown.getString("image")));
    }

    // ---------------------------------------------------------------------------------------

    /** launch(), keeping the home screen's controller so the test can resume it like the host. */
    private static ActivityController<RootActivity> launchHome() {
        Robolectric.buildActivity(StartupActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<RootActivity> home = Robolectric.buildActivity(RootActivity.class, next).setup();
        home.get().onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return home;
    }

    /** waitFor, with the main looper's clock running (Volley's ImageLoader hands out its replies 100 ms later). */
    private static void waitWithClock(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** The host's part: runs the stand-in screen host started for a result and hands its answer back. */
    private static void answerWithStandIn(Activity host, Class<? extends Activity> standIn) {
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(standIn.getName(), started.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(standIn, started.intent).create().get();
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** A new user: LINE sign-in with a fresh stand-in session and profile registration, through the app. */
    private static LoginStore.LoginUser signUp(String nickname) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_line_login).performClick();
        answerWithStandIn(login, LineAuthenticationActivity.class);
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ProfileRegistrationActivity registration = Robolectric.buildActivity(ProfileRegistrationActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) registration.findViewById(R.id.edit_name)).setText(nickname + "_name");
        ((EditText) registration.findViewById(R.id.edit_nickname)).setText(nickname);
        registration.findViewById(R.id.btn_next).performClick();
        waitFor(registration::isFinishing);
        return LoginStore.getLoginUser(registration);
    }

    /** Setup straight through the API replacement (form POST), for state the job under test only reads. */
    private static String apiPost(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(API.apiBaseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        assertEquals(200, connection.getResponseCode());
        return new String(read(connection.getInputStream()), "UTF-8");
    }

    private static String apiGet(String pathAndQuery) throws Exception {
        return new String(readUrl(API.apiBaseUrl() + pathAndQuery), "UTF-8");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    private static List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Taps the item of the shown choice dialog (e.g. PhotoSourceDialog). */
    private static void chooseInDialog(String item) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    /** A picture in the "album": the API replacement's placeholder PNG. */
    private static File albumPhoto() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
        try (InputStream in = AccountJobTest.class.getResourceAsStream("/stubapi/placeholder.png")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private static InputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] readUrl(String url) throws Exception {
        return read(new URL(url).openStream());
    }

    private static byte[] read(InputStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = stream) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static List<String> tabTitles(RootActivity root) {
        TabLayout tabs = root.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }
}
