/*
 * Robolectric tests of the profile, profile edit, follow button, follow list and favorites
 * screens, run against the API server through the AccountJobTest helpers. Each test creates its
 * users on the server with newUser, writes the viewer into LoginStore with signedIn, and then
 * builds each screen from the intent the previous screen started. Expected texts are either
 * literals or rebuilt from the server's own replies, so they hold whatever data the server already
 * has.
 */
package jp.co.zennoro.cafesnap;

import static jp.co.zennoro.cafesnap.AccountJobTest.*;
import static org.junit.Assert.*;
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

import java.io.*;

import jp.co.zennoro.cafesnap.activity.FavoriteActivity;
import jp.co.zennoro.cafesnap.activity.profile.*;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;
import jp.co.zennoro.cafesnap.view.FollowButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** J07-J11: profiles, profile edit, follows, follow lists, a user's favorite cafes. */
@RunWith(RobolectricTestRunner.class)
public class AccountProfileJobTest extends AppTestBase {

    /**
     * These are the profile card's text views in display order; text() joins them with |, so the
     * expected strings follow this order.
     */
    private static final int[] PROFILE = {R.id.txt_profile_information_user_nickname, R.id.txt_profile_information_user_name,
            R.id.txt_profile_area, R.id.txt_profile_genre, R.id.txt_profile_menu, R.id.txt_profile_information_referral};
    /**
     * These are the count buttons in display order; each shows a number and a label on two lines.
     */
    private static final int[] COUNTS = {R.id.txt_contribution_count, R.id.btn_follow_count, R.id.btn_follower_count,
            R.id.btn_favorite_count};

    @Test
    public void j07OwnProfileFromTheDrawerThenAnotherUsersFromTheFollowingList() throws Exception {
        LoginUser me = signedIn(newUser("ぷろふ"));
        // The following list below is then expected to show user 2 as its only row.
        follow(me, "2");
        Activity root = launchHome().get();
        click(root, R.id.header_drawer);
        ProfileActivity own = setup(ProfileActivity.class, shadowOf(root).getNextStartedActivity());
        waitFor(() -> own.findViewById(R.id.btn_profile_information_edit).isShown());
        // A fresh user has no posts, one follow, no followers and no favorites.
        assertEquals("ぷろふ|0 投稿|1\nフォロー|0\nフォロワー|0\nお気に入り", text(own, PROFILE[0]) + "|" + text(own, COUNTS));

        click(own, R.id.btn_follow_count);
        ProfileFollowerActivity following = setup(ProfileFollowerActivity.class, shadowOf(own).getNextStartedActivity());
        View row = rows(following, R.id.list_view).getChildAt(0);
        assertEquals("[はなこ, hanako, フォロー]", texts(row).toString());
        // The row's button is checked because the viewer follows that user.
        assertTrue(((FollowButton) row.findViewById(R.id.btn_follow)).isChecked());
        row.performClick();

        ProfileActivity other = setup(ProfileActivity.class, shadowOf(following).getNextStartedActivity());
        waitFor(() -> other.findViewById(R.id.btn_follow).isShown());
        assertEquals("はなこ|hanako|東京|喫茶店|ナポリタン|週末は喫茶店めぐり。|カフェマスター|フォロー中",
                text(other, PROFILE) + "|" + text(other, R.id.txt_award_title, R.id.btn_follow));
        // The counts are rebuilt from the same totals entries the assertion pairs with each
        // button, so the check holds for any server data.
        JSONObject totals = api("/user/profile/show/2").getJSONObject("totals");
        assertEquals(totals.getInt("posts") + " 投稿|" + totals.getInt("follower") + "\nフォロー|" + totals.getInt("followed")
                + "\nフォロワー|" + totals.getInt("favorites") + "\nお気に入り", text(other, COUNTS));
        // The URL text view holds a link span for the profile URL.
        assertEquals("https://hanako.example/", ((TextView) other.findViewById(R.id.txt_profile_information_url)).getUrls()[0].getURL());
        // The followed-by label stays hidden, since that user does not follow this new one.
        assertFalse(other.findViewById(R.id.txt_profile_followed).isShown());
        // The contributions list holds at most 10 posts.
        assertEquals(Math.min(10, totals.getInt("posts")), rows(other, R.id.list_profile_contributions).getAdapter().getItemCount());
        // Opening another user's profile records that id in the userHistory preference as a JSON
        // array.
        assertEquals("[\"2\"]", PreferenceManager.getDefaultSharedPreferences(other).getString("userHistory", null));
    }

    @Test
    public void j08EditEveryFieldAndTheAskedForCameraPictureThenTheProfileReloads() throws Exception {
        LoginUser me = signedIn(newUser("へんしゅう"));
        // Granting both permissions up front keeps the photo flow from stopping at a permission
        // request.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ProfileActivity profile = setup(ProfileActivity.class, null);
        waitFor(() -> profile.findViewById(R.id.btn_profile_information_edit).isShown());
        click(profile, R.id.btn_profile_information_edit);
        IntentForResult toEdit = shadowOf(profile).getNextStartedActivityForResult();
        EditProfileActivity edit = setup(EditProfileActivity.class, toEdit.intent);
        waitFor(() -> text(edit, R.id.edit_name).length() > 0);
        int[] fields = {R.id.edit_nickname, R.id.edit_name, R.id.edit_area, R.id.edit_genre, R.id.edit_menu,
                R.id.edit_introduction, R.id.edit_url};
        String[] values = {"へんしゅう済", "edited", "京都", "和カフェ", "抹茶ラテ", "抹茶が好きです。", "https://edited.example/"};
        for (int i = 0; i < fields.length; i++) {
            type(edit, fields[i], values[i]);
        }
        assertEquals("42", text(edit, R.id.txt_count));
        click(edit, R.id.btn_finish_edit_profile);
        // Saving without a picture asks for one first; the positive button opens the photo source
        // choice.
        assertEquals("[プロフィール画像を設定してください, 設定]", dialogTexts().toString());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        choose(0); // 写真を撮る
        IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The host's part: the camera writes the photo, the manifest's FileProvider serves it to the crop screen.
        File photo = photo(edit);
        // Reading the camera's output URI now returns the copied picture, as a camera app writing
        // there would.
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(
                (Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> open(photo));
        // The camera's result carries no data; the photo is read back from EXTRA_OUTPUT.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        answerWithStandIn(edit, CropImageActivity.class);
        click(edit, R.id.btn_finish_edit_profile);
        waitFor(edit::isFinishing);
        answer(profile, toEdit, edit);

        // After the edit returns, the profile shows the new nickname once its reload answers.
        waitFor(() -> text(profile, PROFILE[0]).equals("へんしゅう済"));
        // All seven typed values appear on the profile, in the same order.
        assertEquals(String.join("|", values), text(profile, PROFILE) + "|" + text(profile, R.id.txt_profile_information_url));
        assertEquals(new File(edit.getFilesDir(), "image/crop_image.jpg").length(),
                served(api("/user/profile/show/" + me.getUserId()).getString("image")));
    }

    @Test
    public void j08WithoutAStoredNameOnlyNameNicknameAndPictureShow() {
        loginAs(6, "ゆい");
        EditProfileActivity edit = setup(EditProfileActivity.class, null);
        waitFor(() -> text(edit, R.id.edit_nickname).equals("ゆい"));
        assertEquals("[名前, yui, ニックネーム, ゆい, 保存する]", texts(edit.findViewById(android.R.id.content)).toString());
    }

    @Test
    public void j09FollowAndUnfollowFromTheProfileBarAndAFollowerRow() throws Exception {
        // star follows me, so star's profile shows the followed-by label; fan follows star and
        // becomes star's first follower row.
        LoginUser me = signedIn(newUser("ふぉろわ")), star = newUser("すたー"), fan = newUser("ふぁん");
        follow(star, me.getUserId());
        follow(fan, star.getUserId());
        ProfileActivity profile = profileOf(star);
        FollowButton bar = profile.findViewById(R.id.btn_follow);
        waitFor(bar::isShown);
        assertEquals("すたー", profile.getSupportActionBar().getTitle().toString());
        assertTrue(profile.findViewById(R.id.txt_profile_followed).isShown());
        assertEquals("＋ フォローする", bar.getText().toString());
        // The text changes at once, before the server answers; the button is enabled again once
        // the reply comes.
        bar.performClick();
        assertEquals("フォロー中", bar.getText().toString());
        waitFor(bar::isEnabled);
        assertEquals(1, followStatus(me, star));
        bar.performClick();
        waitFor(bar::isEnabled);
        // Unfollowing brings back the label and the server's status 0.
        assertEquals("＋ フォローする|0", bar.getText() + "|" + followStatus(me, star));

        // star's first follower row is fan's.
        FollowButton row = rows(followers(profile), R.id.list_view).getChildAt(0).findViewById(R.id.btn_follow);
        row.performClick();
        waitFor(row::isEnabled);
        assertTrue(row.isChecked());
        assertEquals(1, followStatus(me, fan));
    }

    @Test
    public void j09RefusedFollowRevertsWithTheServersMessage() throws Exception {
        LoginUser me = newUser("きれた"), star = newUser("すたー2"), fan = newUser("ふぁん2");
        follow(fan, star.getUserId());
        follow(me, star.getUserId());
        // The token is spoiled after the setup calls, so only the screen's own requests are
        // refused.
        me.setAccessToken("expired");
        signedIn(me);
        ProfileActivity profile = profileOf(star);
        FollowButton bar = profile.findViewById(R.id.btn_follow);
        waitFor(bar::isShown);
        // me followed star above, so this tap unfollows.
        bar.performClick(); // unfollow
        waitFor(bar::isEnabled);
        assertEquals("[通信に失敗しました, ログイン情報を確認できませんでした。もう一度ログインしてください。, 閉じる, 再試行]",
                dialogTexts().toString());
        // The refused request leaves the button in the following state.
        assertEquals("フォロー中", bar.getText().toString());

        RecyclerView rows = rows(followers(profile), R.id.list_view);
        assertEquals("[きれた, きれた, ふぁん2, ふぁん2, フォロー]", texts(rows).toString()); // no button on the own row
        // Row 1 is fan's; row 0 is the viewer's own.
        FollowButton row = rows.getChildAt(1).findViewById(R.id.btn_follow);
        row.performClick();
        waitFor(row::isEnabled);
        // The refused follow is undone, which unchecks the button again.
        assertFalse(row.isChecked());
        assertEquals("通信に失敗しました", dialogTexts().get(0));
    }

    @Test
    public void j10FollowerListPagesOnScrollAndARowOpensItsProfile() throws Exception {
        LoginUser star = newUser("にんき"), first = newUser("ふぁん0");
        follow(first, star.getUserId());
        // Eleven more followers follow after ふぁん0, twelve in all.
        for (int i = 1; i < 12; i++) {
            follow(newUser("ふぁん" + i), star.getUserId());
        }
        signedIn(newUser("りすと"));
        ProfileActivity profile = profileOf(star);
        waitFor(() -> text(profile, R.id.btn_follower_count).equals("12\nフォロワー"));
        ProfileFollowerActivity followers = followers(profile);
        assertEquals("フォロワー", followers.getTitle().toString());
        RecyclerView rows = rows(followers, R.id.list_view);
        // The first page has 10 rows, with the newest follower first.
        assertEquals("10 ふぁん11", rows.getAdapter().getItemCount() + " " + texts(rows).get(0));
        // Laying out at 400 px and scrolling to the end brings the last row into view, which asks
        // for the next page.
        layOut(rows, 400);
        rows.scrollBy(0, 100000);
        // getAdapter is checked for null before its count while polling.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 12);
        // The list is laid out again so the newly loaded rows exist before it scrolls to the end.
        layOut(rows, 400);
        rows.scrollBy(0, 100000);
        View last = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("ふぁん0", texts(last).get(0));
        last.performClick();
        // The row opens a profile with that user's id under other.user.id.
        assertEquals(first.getUserId(), shadowOf(followers).getNextStartedActivity().getStringExtra("other.user.id"));
    }

    @Test
    public void j11FavoriteCafesOfAnotherUserOwnScreenAndLoginChecks() throws Exception {
        LoginUser owner = newUser("ためる");
        for (int cafe = 1; cafe <= 2; cafe++) {
            // Two favorites, cafes 1 and 2, are set directly through the API.
            api("/store/favorite", "userID", owner.getUserId(), "token", owner.getAccessToken(), "cafeID", "" + cafe, "status", "1");
        }
        ProfileActivity asGuest = profileOf(owner);
        waitFor(() -> text(asGuest, R.id.btn_favorite_count).equals("2\nお気に入り"));
        click(asGuest, R.id.btn_favorite_count);
        // As a guest, the favorites and follower counts only show toasts, with slightly different
        // texts, and start nothing.
        assertEquals("ログインが必要です", ShadowToast.getTextOfLatestToast());
        click(asGuest, R.id.btn_follower_count);
        assertEquals("ログインが必要です。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(asGuest).getNextStartedActivity());

        signedIn(newUser("みる"));
        ProfileActivity profile = profileOf(owner);
        waitFor(() -> profile.findViewById(R.id.btn_follow).isShown());
        click(profile, R.id.btn_favorite_count);
        // Another user's favorites open ProfileFavoritesActivity, which lists the cafes by name.
        RecyclerView rows = rows(setup(ProfileFavoritesActivity.class, shadowOf(profile).getNextStartedActivity()), R.id.list_favorites);
        assertEquals("[カフェ ソラノイロ, 珈琲 木漏れ日]", "[" + texts(rows.getChildAt(0)).get(0) + ", " + texts(rows.getChildAt(1)).get(0) + "]");
        assertEquals(2, rows.getAdapter().getItemCount());

        ProfileActivity own = setup(ProfileActivity.class, null);
        waitFor(() -> own.findViewById(R.id.btn_profile_information_edit).isShown());
        click(own, R.id.btn_favorite_count);
        // The own favorites count opens FavoriteActivity instead.
        assertEquals(FavoriteActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
    }

    private static LoginUser signedIn(LoginUser user) {
        // Stored in the application's LoginStore, so screens built afterwards see this user as
        // logged in.
        LoginStore.saveLoginUser(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    /** The profile a user's name or picture opens. */
    private static ProfileActivity profileOf(LoginUser user) {
        // These are the same extras a name or picture tap passes: the id and the display name.
        return setup(ProfileActivity.class, new Intent().putExtra("other.user.id", user.getUserId())
                .putExtra("other.user.name", user.getUserName()));
    }

    private static ProfileFollowerActivity followers(ProfileActivity profile) {
        click(profile, R.id.btn_follower_count);
        return setup(ProfileFollowerActivity.class, shadowOf(profile).getNextStartedActivity());
    }

    /** The list once its first page has faded in, laid out. */
    private static RecyclerView rows(Activity activity, int id) {
        RecyclerView rows = activity.findViewById(id);
        // Polls with the clock running until the first page's adapter is set, then lays out 4000
        // px tall so every row of a page is created.
        waitWithClock(() -> rows.getAdapter() != null);
        layOut(rows, 4000);
        return rows;
    }

    private static FileInputStream open(File file) {
        try {
            // IOException is rethrown unchecked because the stream supplier cannot throw checked
            // exceptions.
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
