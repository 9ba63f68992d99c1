package jp.co.zennoro.cafesnap;

import static jp.co.zennoro.cafesnap.AccountJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import jp.co.zennoro.cafesnap.activity.FavoriteActivity;
import jp.co.zennoro.cafesnap.activity.profile.EditProfileActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileFavoritesActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileFollowerActivity;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;
import jp.co.zennoro.cafesnap.view.FollowButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7 (J07-J11): profiles, profile edit, follows, follow lists, a user's favorite cafes. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest2 extends AppTestBase {

    private static final int[] PROFILE_TEXTS = {R.id.txt_profile_information_user_nickname, R.id.txt_profile_information_user_name,
            R.id.txt_profile_area, R.id.txt_profile_genre, R.id.txt_profile_menu, R.id.txt_profile_information_referral};
    private static final int[] COUNTS = {R.id.txt_contribution_count, R.id.btn_follow_count, R.id.btn_follower_count,
            R.id.btn_favorite_count};

    @Test
    public void j07OwnProfileFromTheDrawerHeaderThenAnotherUsersProfileWithPostsAndFollowState() throws Exception {
        LoginUser me = newUser("ぷろふ");
        follow(me, seedUser(2));
        LoginStore.saveLoginUser(RuntimeEnvironment.getApplication(), me);
        Activity root = launchHome().get();
        root.findViewById(R.id.header_drawer).performClick();
        ProfileActivity own = setup(ProfileActivity.class, shadowOf(root).getNextStartedActivity());
        waitFor(() -> own.findViewById(R.id.btn_profile_information_edit).isShown());
        assertEquals("ぷろふ|ぷろふ|0 投稿|1\nフォロー|0\nフォロワー|0\nお気に入り", text(own, PROFILE_TEXTS[0], PROFILE_TEXTS[1])
                + "|" + text(own, COUNTS));
        assertFalse(own.findViewById(R.id.btn_follow).isShown());

        own.findViewById(R.id.btn_follow_count).performClick();
        ProfileFollowerActivity following = setup(ProfileFollowerActivity.class, shadowOf(own).getNextStartedActivity());
        RecyclerView rows = shownRows(following, R.id.list_view);
        assertEquals("[はなこ, hanako, フォロー]", texts(rows.getChildAt(0)).toString());
        assertTrue(((FollowButton) rows.getChildAt(0).findViewById(R.id.btn_follow)).isChecked());
        rows.getChildAt(0).performClick();

        ProfileActivity other = setup(ProfileActivity.class, shadowOf(following).getNextStartedActivity());
        waitFor(() -> other.findViewById(R.id.btn_follow).isShown());
        JSONObject totals = api("/user/profile/show/2").getJSONObject("totals");
        assertEquals("はなこ|hanako|東京|喫茶店|ナポリタン|週末は喫茶店めぐり。|カフェマスター|フォロー中",
                text(other, PROFILE_TEXTS) + "|" + text(other, R.id.txt_award_title, R.id.btn_follow));
        assertEquals(totals.getInt("posts") + " 投稿|" + totals.getInt("follower") + "\nフォロー|" + totals.getInt("followed")
                + "\nフォロワー|" + totals.getInt("favorites") + "\nお気に入り", text(other, COUNTS));
        assertEquals("https://hanako.example/", ((TextView) other.findViewById(R.id.txt_profile_information_url)).getUrls()[0].getURL());
        assertTrue(other.findViewById(R.id.img_award_title).isShown());
        assertFalse(other.findViewById(R.id.btn_profile_information_edit).isShown());
        assertFalse(other.findViewById(R.id.txt_profile_followed).isShown());
        assertEquals(Math.min(10, totals.getInt("posts")), shownRows(other, R.id.list_profile_contributions).getAdapter().getItemCount());
        assertEquals("[\"2\"]", PreferenceManager.getDefaultSharedPreferences(other).getString("userHistory", null));
    }

    @Test
    public void j07GuestSeesNoFollowButtonCountsAskForLoginAndNoOwnProfile() {
        ProfileActivity other = setup(ProfileActivity.class, new Intent().putExtra("other.user.id", "3"));
        waitFor(() -> text(other, R.id.txt_profile_information_user_nickname).equals("たろう"));
        assertFalse(other.findViewById(R.id.btn_follow).isShown());
        other.findViewById(R.id.btn_follower_count).performClick();
        assertEquals("ログインが必要です。", ShadowToast.getTextOfLatestToast());
        other.findViewById(R.id.btn_favorite_count).performClick();
        assertEquals("ログインが必要です", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(other).getNextStartedActivity());

        ProfileActivity own = setup(ProfileActivity.class, new Intent());
        assertEquals("|||||", text(own, PROFILE_TEXTS));
    }

    @Test
    public void j08EditEveryFieldAndACameraPictureThenTheProfileReloads() throws Exception {
        LoginUser me = newUser("へんしゅう");
        LoginStore.saveLoginUser(RuntimeEnvironment.getApplication(), me);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        ProfileActivity profile = setup(ProfileActivity.class, new Intent());
        waitFor(() -> profile.findViewById(R.id.btn_profile_information_edit).isShown());
        profile.findViewById(R.id.btn_profile_information_edit).performClick();
        IntentForResult toEdit = shadowOf(profile).getNextStartedActivityForResult();
        EditProfileActivity edit = setup(EditProfileActivity.class, toEdit.intent);
        waitFor(() -> text(edit, R.id.edit_name).length() > 0);

        type(edit, R.id.edit_name, "edited");
        type(edit, R.id.edit_nickname, "へんしゅう済");
        type(edit, R.id.edit_area, "京都");
        type(edit, R.id.edit_genre, "和カフェ");
        type(edit, R.id.edit_menu, "抹茶ラテ");
        type(edit, R.id.edit_introduction, "抹茶が好きです。");
        type(edit, R.id.edit_url, "https://edited.example/");
        assertEquals("42", text(edit, R.id.txt_count));
        edit.findViewById(R.id.img_profile).performClick();
        chooseInDialog("写真を撮る");
        IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The host's part: the camera writes its output, the manifest's FileProvider serves it to the crop screen.
        File photo = photo(edit);
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(
                (Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> open(photo));
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        answerWithStandIn(edit, CropImageActivity.class);
        edit.findViewById(R.id.btn_finish_edit_profile).performClick();
        waitFor(edit::isFinishing);
        answer(profile, toEdit, edit);

        waitFor(() -> text(profile, PROFILE_TEXTS[0]).equals("へんしゅう済"));
        assertEquals("へんしゅう済|edited|京都|和カフェ|抹茶ラテ|抹茶が好きです。|https://edited.example/",
                text(profile, PROFILE_TEXTS) + "|" + text(profile, R.id.txt_profile_information_url));
        String image = api("/user/profile/show/" + me.getUserId()).getString("image");
        assertEquals(new File(edit.getFilesDir(), "image/crop_image.jpg").length(), read(new java.net.URL(image).openStream()).length);
    }

    @Test
    public void j08MissingPictureAskedForOptionalFieldsHiddenWithoutANameAndServerInputError() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loginAs(6, "ゆい"); // no picture, and no stored name (uniqueName)
        EditProfileActivity edit = setup(EditProfileActivity.class, new Intent());
        waitFor(() -> text(edit, R.id.edit_nickname).equals("ゆい"));
        assertFalse(edit.findViewById(R.id.edit_url).isShown() || edit.findViewById(R.id.edit_introduction).isShown());
        edit.findViewById(R.id.btn_finish_edit_profile).performClick();
        assertEquals("[プロフィール画像を設定してください, 設定]", dialogTexts().toString());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[選択, 写真を撮る, アルバム]", dialogTexts().toString());

        loginAs(5, "けんじ");
        EditProfileActivity blank = setup(EditProfileActivity.class, new Intent());
        waitFor(() -> text(blank, R.id.edit_nickname).equals("けんじ"));
        type(blank, R.id.edit_nickname, " ");
        blank.findViewById(R.id.btn_finish_edit_profile).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialogTexts().size() == 3);
        assertEquals("[入力に不備があります, ニックネームを入力してください, OK]", dialogTexts().toString());
    }

    @Test
    public void j09FollowAndUnfollowFromTheProfileBarAndFromAFollowerRow() throws Exception {
        LoginUser me = newUser("ふぉろわ"), star = newUser("すたー"), fan = newUser("ふぁん");
        follow(star, me);
        follow(fan, star);
        LoginStore.saveLoginUser(RuntimeEnvironment.getApplication(), me);
        ProfileActivity profile = setup(ProfileActivity.class,
                new Intent().putExtra("other.user.id", star.getUserId()).putExtra("other.user.name", "すたー"));
        FollowButton bar = profile.findViewById(R.id.btn_follow);
        waitFor(bar::isShown);
        assertEquals("すたー", profile.getSupportActionBar().getTitle().toString());
        assertTrue(profile.findViewById(R.id.txt_profile_followed).isShown());
        assertEquals("＋ フォローする", bar.getText().toString());
        bar.performClick();
        assertEquals("フォロー中", bar.getText().toString());
        waitFor(bar::isEnabled);
        assertEquals(1, followStatus(me, star));
        bar.performClick();
        waitFor(bar::isEnabled);
        assertEquals("＋ フォローする|0", bar.getText() + "|" + followStatus(me, star));

        profile.findViewById(R.id.btn_follower_count).performClick();
        ProfileFollowerActivity followers = setup(ProfileFollowerActivity.class, shadowOf(profile).getNextStartedActivity());
        FollowButton row = shownRows(followers, R.id.list_view).getChildAt(0).findViewById(R.id.btn_follow);
        assertFalse(row.isChecked());
        row.performClick();
        waitFor(row::isEnabled);
        assertTrue(row.isChecked());
        assertEquals(1, followStatus(me, fan));
    }

    @Test
    public void j09FailedFollowRevertsWithTheServersMessageAndOwnRowHasNoButton() throws Exception {
        LoginUser me = newUser("きれた"), star = newUser("すたー2"), fan = newUser("ふぁん2");
        follow(fan, star);
        follow(me, star);
        me.setAccessToken("expired");
        LoginStore.saveLoginUser(RuntimeEnvironment.getApplication(), me);
        ProfileActivity profile = setup(ProfileActivity.class, new Intent().putExtra("other.user.id", star.getUserId()));
        FollowButton bar = profile.findViewById(R.id.btn_follow);
        waitFor(bar::isShown);
        bar.performClick(); // unfollow, refused
        waitFor(bar::isEnabled);
        assertEquals("[通信に失敗しました, ログイン情報を確認できませんでした。もう一度ログインしてください。, 閉じる, 再試行]",
                dialogTexts().toString());
        assertEquals("フォロー中", bar.getText().toString());

        profile.findViewById(R.id.btn_follower_count).performClick();
        ProfileFollowerActivity followers = setup(ProfileFollowerActivity.class, shadowOf(profile).getNextStartedActivity());
        RecyclerView rows = shownRows(followers, R.id.list_view);
        assertEquals("[きれた, ふぁん2]", "[" + nickname(rows, 0) + ", " + nickname(rows, 1) + "]");
        assertFalse(rows.getChildAt(0).findViewById(R.id.btn_follow).isShown());
        FollowButton row = rows.getChildAt(1).findViewById(R.id.btn_follow);
        row.performClick();
        waitFor(row::isEnabled);
        assertFalse(row.isChecked());
        assertEquals("通信に失敗しました", dialogTexts().get(0));
    }

    @Test
    public void j10FollowerListPagesOnScrollAndARowOpensThatProfile() throws Exception {
        LoginUser me = newUser("りすと"), star = newUser("にんき");
        LoginUser[] fans = new LoginUser[12];
        for (int i = 0; i < fans.length; i++) {
            fans[i] = newUser("ふぁん" + i);
            follow(fans[i], star);
        }
        LoginStore.saveLoginUser(RuntimeEnvironment.getApplication(), me);
        ProfileActivity profile = setup(ProfileActivity.class, new Intent().putExtra("other.user.id", star.getUserId()));
        waitFor(() -> text(profile, R.id.btn_follower_count).equals("12\nフォロワー"));
        profile.findViewById(R.id.btn_follower_count).performClick();
        ProfileFollowerActivity followers = setup(ProfileFollowerActivity.class, shadowOf(profile).getNextStartedActivity());
        assertEquals("フォロワー", followers.getTitle().toString());
        RecyclerView rows = shownRows(followers, R.id.list_view);
        assertEquals("10 ふぁん11", rows.getAdapter().getItemCount() + " " + nickname(rows, 0));
        layOut(rows, 400);
        rows.scrollBy(0, 100000);
        waitFor(() -> rows.getAdapter().getItemCount() == 12);
        layOut(rows, 400);
        rows.scrollBy(0, 100000);
        View last = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("ふぁん0", ((TextView) last.findViewById(R.id.txt_nickname)).getText().toString());
        last.performClick();
        assertEquals(fans[0].getUserId(), shadowOf(followers).getNextStartedActivity().getStringExtra("other.user.id"));
    }

    @Test
    public void j11AnotherUsersFavoriteCafesListedAndOwnOpenTheFavoritesScreen() throws Exception {
        LoginUser me = newUser("みる"), owner = newUser("ためる");
        api("/store/favorite", "userID", owner.getUserId(), "token", owner.getAccessToken(), "cafeID", "1", "status", "1");
        api("/store/favorite", "userID", owner.getUserId(), "token", owner.getAccessToken(), "cafeID", "2", "status", "2");
        LoginStore.saveLoginUser(RuntimeEnvironment.getApplication(), me);
        ProfileActivity profile = setup(ProfileActivity.class, new Intent().putExtra("other.user.id", owner.getUserId()));
        waitFor(() -> text(profile, R.id.btn_favorite_count).equals("2\nお気に入り"));
        profile.findViewById(R.id.btn_favorite_count).performClick();
        ProfileFavoritesActivity favorites = setup(ProfileFavoritesActivity.class, shadowOf(profile).getNextStartedActivity());
        RecyclerView rows = shownRows(favorites, R.id.list_favorites);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("カフェ ソラノイロ", texts(rows.getChildAt(0)).get(0));
        assertEquals("珈琲 木漏れ日", texts(rows.getChildAt(1)).get(0));
        assertFalse(rows.getChildAt(0).findViewById(R.id.img_favorites_star).isShown());

        ProfileActivity own = setup(ProfileActivity.class, new Intent());
        waitFor(() -> own.findViewById(R.id.btn_profile_information_edit).isShown());
        own.findViewById(R.id.btn_favorite_count).performClick();
        assertEquals(FavoriteActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------------------------------

    private static LoginUser seedUser(int id) {
        LoginUser user = new LoginUser();
        user.setUserId(String.valueOf(id));
        return user;
    }

    /** The list once its first page has faded in, laid out tall enough for its rows. */
    private static RecyclerView shownRows(Activity activity, int id) {
        RecyclerView rows = activity.findViewById(id);
        waitWithClock(() -> rows.getAdapter() != null);
        layOut(rows, 4000);
        return rows;
    }

    private static String nickname(RecyclerView rows, int position) {
        return ((TextView) rows.getChildAt(position).findViewById(R.id.txt_nickname)).getText().toString();
    }

    private static FileInputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
