/*
 * Tests the single-post screen and post lists on posts that each test creates through newPost. The
 * tests cover detail text, links to the cafe and the author, likes and the liker list, comments,
 * the overflow menu's share, report, edit and delete, and hashtag grids. The package-visible
 * static helpers at the end open a post and wait for its like count, open the overflow menu, and
 * wait for the next showing dialog. They also read and pick list-dialog items, confirm a delete,
 * and run the editor before passing its result back to the calling activity by hand. Dialog
 * helpers compare against the previously latest dialog, so an earlier menu that is still showing
 * is not taken for the new one.
 */
package jp.co.zennoro.cafesnap;

import static jp.co.zennoro.cafesnap.TimelineJobTest.card;
import static jp.co.zennoro.cafesnap.TimelineJobTest.find;
import static jp.co.zennoro.cafesnap.TimelineJobTest.newPost;
import static jp.co.zennoro.cafesnap.TimelineJobTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.zennoro.cafesnap.activity.CommentActivity;
import jp.co.zennoro.cafesnap.activity.LikeUsersActivity;
import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.StaticWebViewActivity;
import jp.co.zennoro.cafesnap.activity.contribution.EditContributionActivity;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.hashtag.HashTagFilteredGridContributionsActivity;
import jp.co.zennoro.cafesnap.activity.hashtag.HashTagFilteredListContributionsActivity;
import jp.co.zennoro.cafesnap.activity.login.LoginActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileContributionListActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.util.LoginStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Post jobs J19-J24 and J26, each on a post made for the test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PostJobTest extends AppTestBase {

    /** J19: a post shows author, cafe, caption and counts; names open cafe and author; logged out, heart
     * and comment icon ask for login and 0 likes open no list. */
    @Test
    public void singlePostShowsItsDetailsOpensCafeAndAuthorAndAsksForLogin() {
        SingleContributionActivity post = open(newPost(3, 2, "J19 窓際の席"));
        // Caption text is the author's handle, a full-width space, then the caption. The edit and
        // list tests below expect the same form.
        assertTrue(texts(screen(post)).containsAll(Arrays.asList("たろう", "カフェ ソラノイロ", "いいね！0人", "taro　J19 窓際の席", "コメント")));
        post.findViewById(R.id.txt_cafe_name).performClick();
        assertEquals(2, started(post, StoreDetailActivity.class).getIntExtra("cafe.id", 0));
        post.findViewById(R.id.txt_user_name).performClick();
        // The profile intent carries the author id as a string, while cafe.id is an int.
        assertEquals("3", started(post, ProfileActivity.class).getStringExtra("other.user.id"));
        // While logged out, both the heart and the comment icon must show the login toast and
        // start the login screen. Resetting the toasts first stops the second check from passing
        // on the first one's toast.
        for (int button : new int[] {R.id.btn_like, R.id.img_comment}) {
            ShadowToast.reset();
            post.findViewById(button).performClick();
            assertEquals("ログインが必要です", ShadowToast.getTextOfLatestToast());
            started(post, LoginActivity.class);
        }
        // The refused like must leave the heart off.
        assertFalse(post.findViewById(R.id.btn_like).isActivated());
        post.findViewById(R.id.txt_like_count).performClick();
        // With 0 likes, tapping the count starts nothing.
        assertNull(shadowOf(post).getNextStartedActivity());
    }

    /** J20 and J21: the heart likes (count from the reply), "いいね！1人" lists the liker, the heart unlikes. */
    @Test
    public void heartLikesListsTheLikerAndUnlikes() {
        // The post is created before logging in, so user 5 is liking another user's post.
        int id = newPost(3, 4, "J20 いいねして");
        loginAs(5, "けんじ");
        SingleContributionActivity post = open(id);
        View heart = post.findViewById(R.id.btn_like);
        heart.performClick();
        // The new count comes from the server's reply, so the test waits for it instead of
        // asserting right after the click.
        waitFor(() -> texts(screen(post)).contains("いいね！1人"));
        assertTrue(heart.isActivated());

        post.findViewById(R.id.txt_like_count).performClick();
        LikeUsersActivity users = Robolectric.buildActivity(LikeUsersActivity.class,
                started(post, LikeUsersActivity.class)).setup().get();
        GridView grid = users.findViewById(R.id.grid_users_list);
        // Exactly one liker must be bound in the grid before its text is read.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
        assertTrue(texts(grid).contains("けんじ"));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("5", started(users, ProfileActivity.class).getStringExtra("other.user.id"));

        // A second tap withdraws the like, and the count must return to 0 with the heart off.
        heart.performClick();
        waitFor(() -> texts(screen(post)).contains("いいね！0人"));
        assertFalse(heart.isActivated());
    }

    /** J21: a like withdrawn after the count was shown leaves an empty liker list, which opens with 0 users. */
    @Test
    public void likerListOfAWithdrawnLikeIsEmpty() {
        int id = newPost(3, 4, "J21 取り消されたいいね");
        // User 5 likes the post through the API. Status "1" adds a like and "0" withdraws it, as
        // the later call shows.
        api("/contribution/like", "userID", "5", "token", "token-5", "contributionID", "" + id, "status", "1");
        // The open() helper cannot be used here, because it waits for 0 likes and this post has 1.
        SingleContributionActivity post = Robolectric.buildActivity(SingleContributionActivity.class,
                new Intent().putExtra("contribution.id", id)).setup().get();
        waitFor(() -> texts(screen(post)).contains("いいね！1人"));
        // The like is withdrawn after the screen shows 1, so the count is stale when the liker
        // list opens.
        api("/contribution/like", "userID", "5", "token", "token-5", "contributionID", "" + id, "status", "0");
        post.findViewById(R.id.txt_like_count).performClick();
        LikeUsersActivity users = Robolectric.buildActivity(LikeUsersActivity.class,
                started(post, LikeUsersActivity.class)).setup().get();
        GridView grid = users.findViewById(R.id.grid_users_list);
        waitFor(() -> grid.getAdapter() != null);
        // The list must load with zero users rather than stay unloaded.
        assertEquals(0, grid.getAdapter().getCount());
    }

    /** J19: two post screens opened one after the other before either loads each show their own post. */
    @Test
    public void twoPostScreensEachShowTheirOwnPost() {
        int a = newPost(3, 2, "J19 一つ目の投稿");
        int b = newPost(4, 5, "J19 二つ目の投稿");
        // A slow network: neither detail arrives before the second screen is open.
        CafeSnapApplication.getRequestQueue().stop();
        SingleContributionActivity first = Robolectric.buildActivity(SingleContributionActivity.class,
                new Intent().putExtra("contribution.id", a)).setup().get();
        SingleContributionActivity second = Robolectric.buildActivity(SingleContributionActivity.class,
                new Intent().putExtra("contribution.id", b)).setup().get();
        CafeSnapApplication.getRequestQueue().start();
        waitFor(() -> texts(screen(first)).contains("いいね！0人") && texts(screen(second)).contains("いいね！0人"));
        assertEquals("たろう", ((TextView) first.findViewById(R.id.txt_user_name)).getText().toString());
        assertEquals("taro　J19 一つ目の投稿", ((TextView) first.findViewById(R.id.txt_comment)).getText().toString());
        assertEquals("みさき", ((TextView) second.findViewById(R.id.txt_user_name)).getText().toString());
    }

    /** J22: the comment icon opens the comments under the caption; one is written (not blank), then deleted. */
    @Test
    public void commentsAreReadWrittenAndDeleted() {
        int id = newPost(4, 5, "J22 コメントしてね");
        loginAs(6, "ゆい");
        SingleContributionActivity post = open(id);
        post.findViewById(R.id.img_comment).performClick();
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
                started(post, CommentActivity.class)).setup().get();
        ListView list = comments.findViewById(R.id.list_comment);
        waitFor(() -> list.getAdapter() != null);
        assertTrue(texts(list).containsAll(Arrays.asList("みさき", "J22 コメントしてね")));
        EditText input = comments.findViewById(R.id.edit_comment);
        // Input made only of whitespace counts as blank.
        input.setText("  ");
        comments.findViewById(R.id.btn_comment).performClick();
        assertEquals("コメントを入力してください。", ShadowToast.getTextOfLatestToast());
        input.setText("おいしそう！");
        comments.findViewById(R.id.btn_comment).performClick();
        waitFor(() -> "コメントを投稿しました。".equals(ShadowToast.getTextOfLatestToast()));
        // The new comment is row 1, under the caption row at row 0. Its first two texts are the
        // commenter's handle and the body.
        assertEquals(Arrays.asList("yui", "おいしそう！"), texts(list.getChildAt(1)).subList(0, 2));
        // A successful post clears the input.
        assertEquals("", input.getText().toString());

        // Records the latest dialog, so nextDialog waits for a different one.
        Dialog before = ShadowDialog.getLatestDialog();
        list.performItemClick(list.getChildAt(1), 1, 0);
        Dialog menu = nextDialog(before);
        assertEquals("[削除, キャンセル]", items(menu).toString());
        choose(menu, "削除");
        // The menu is the reference, so confirmDelete waits for the confirmation that opens after
        // it.
        confirmDelete(menu);
        waitFor(() -> "コメントを削除しました。".equals(ShadowToast.getTextOfLatestToast())
                && !texts(list).contains("おいしそう！"));
    }

    /** J23: another user's post offers シェア (caption and link) and 通報 (report form with the id). */
    @Test
    public void othersPostIsSharedWithItsLinkAndReported() throws Exception {
        int id = newPost(4, 1, "J23 シェアして");
        loginAs(6, "ゆい");
        SingleContributionActivity post = open(id);
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(post.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(post.getPackageManager()).addIntentFilterForActivity(chat, send);

        // Another user's post offers share and report, but neither edit nor delete.
        Dialog menu = menu(screen(post), null);
        assertEquals("[シェア, 通報, キャンセル]", items(menu).toString());
        choose(menu, "シェア");
        Intent chooser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the caption, a newline, then the post's web URL under /p/<id>.
        assertEquals("J23 シェアして\n" + API.webBaseUrl() + "/p/" + id,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Passing the first menu makes the helper wait for a freshly shown menu dialog.
        choose(menu(screen(post), menu), "通報");
        Intent report = started(post, StaticWebViewActivity.class);
        assertEquals("通報", report.getStringExtra("page.title"));
        // The report URL is the string resource with the post id appended.
        assertEquals(post.getString(R.string.report_form_url) + id, report.getStringExtra("static.url"));
    }

    /** J24 on a single post: 編集 opens the editor and its result updates the caption; 削除 deletes and closes. */
    @Test
    public void ownPostEditedThenDeletedOnItsScreen() throws Exception {
        int id = newPost(2, 1, "J24 編集前");
        loginAs(2, "はなこ");
        SingleContributionActivity post = open(id);
        Dialog menu = menu(screen(post), null);
        // The owner's menu adds edit and delete.
        assertEquals("[シェア, 編集, 削除, キャンセル]", items(menu).toString());
        editThrough(post, menu, "J24 編集後 #J24タグ");
        // The caption on screen comes from the editor's result, not from reloading the post.
        assertTrue(texts(screen(post)).contains("hanako　J24 編集後 #J24タグ"));

        choose(menu(screen(post), menu), "削除");
        confirmDelete(menu);
        waitFor(post::isFinishing);
        // The screen finishes with RESULT_OK after the delete.
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        URL detail = new URL(API.apiBaseUrl() + "/contribution/detail/" + id);
        // The detail endpoint must now answer 404, so the delete reached the server.
        assertEquals(404, ((HttpURLConnection) detail.openConnection()).getResponseCode());
    }

    /** J24 in a post list: 編集 updates the card from the editor's result; 削除 removes the row. */
    @Test
    public void ownPostEditedThenDeletedInAList() {
        int id = newPost(2, 3, "J24 一覧の投稿");
        loginAs(2, "はなこ");
        // Both extras open the owner's post list positioned at this post.
        ProfileContributionListActivity list = Robolectric.buildActivity(ProfileContributionListActivity.class,
                new Intent().putExtra("other.user.id", "2").putExtra("contribution.id", id)).setup().get();
        View rows = list.findViewById(R.id.list_contributions);
        waitFor(() -> texts(rows).contains("hanako　J24 一覧の投稿"));
        // card(find(...)) narrows the search to the card holding this caption, so the menu button
        // pressed belongs to that post.
        editThrough(list, menu(card(find(rows, "hanako　J24 一覧の投稿")), null), "J24 一覧で編集");
        assertTrue(texts(rows).contains("hanako　J24 一覧で編集"));

        Dialog before = ShadowDialog.getLatestDialog();
        choose(menu(card(find(rows, "hanako　J24 一覧で編集")), before), "削除");
        confirmDelete(before);
        // A successful delete removes the row from the list without reopening the screen.
        waitFor(() -> !texts(rows).contains("hanako　J24 一覧で編集"));
    }

    /** J24 in the drawer's いいね！した投稿: the edit result reaches the list inside RootActivity. */
    @Test
    public void ownPostEditedInTheLikedList() {
        int id = newPost(2, 6, "J24 いいねした投稿");
        // User 2 likes their own post through the API, so it appears under liked posts.
        api("/contribution/like", "userID", "2", "token", "token-2", "contributionID", "" + id, "status", "1");
        loginAs(2, "はなこ");
        RootActivity root = CafeJobTest.drawer(R.id.drawer_like_contribution);
        View rows = root.findViewById(R.id.content_frame);
        waitFor(() -> texts(rows).contains("hanako　J24 いいねした投稿"));
        // Another card list opened on top and closed again leaves this list its own screen.
        ActivityController<ProfileContributionListActivity> other = Robolectric.buildActivity(ProfileContributionListActivity.class,
                new Intent().putExtra("other.user.id", "2").putExtra("contribution.id", id)).setup();
        waitFor(() -> texts(other.get().findViewById(R.id.list_contributions)).contains("hanako　J24 いいねした投稿"));
        // The other list is fully destroyed before editing, so the result must reach the list
        // inside the root screen.
        other.pause().stop().destroy();
        editThrough(root, menu(card(find(rows, "hanako　J24 いいねした投稿")), null), "J24 いいね一覧で編集");
        assertTrue(texts(rows).contains("hanako　J24 いいね一覧で編集"));
    }

    /** J24 in いいね！した投稿: the one like not on the first page is withdrawn, so the next page is empty and paging stops. */
    @Test
    public void likedListStopsAtAnEmptyNextPage() {
        LoginStore.LoginUser me = signInNewUser("J24いいね");
        List<Integer> ids = new ArrayList<>();
        // Eleven liked posts, one more than the first page of 10 that the wait below expects.
        for (int i = 1; i <= 11; i++) {
            ids.add(newPost(3, 2, "J24 いいね" + i));
            api("/contribution/like", "userID", me.getUserId(), "token", me.getAccessToken(), "contributionID", "" + ids.get(i - 1), "status", "1");
        }
        RootActivity root = CafeJobTest.drawer(R.id.drawer_like_contribution);
        ListView list = root.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // Withdraws the earliest like, the one left off the first page, so the next page comes
        // back empty.
        api("/contribution/like", "userID", me.getUserId(), "token", me.getAccessToken(), "contributionID", "" + ids.get(0), "status", "0");
        // Keeps selecting the last row so loading more is triggered. The empty page must add
        // nothing and paging must stop at 10 rows.
        keepDoing(() -> list.setSelection(list.getCount() - 1), 1500);
        assertEquals(10, list.getAdapter().getCount());
    }

    /** J26: a #tag in a caption opens the tag's photo grid (paged); a photo opens full cards from it on. */
    @Test
    public void hashtagInCaptionOpensPagedGridThenFullCards() {
        // Eleven posts here and one more below share the tag, and the grid must reach all 12
        // across its paging.
        for (int i = 1; i <= 11; i++) {
            newPost(5, 4, "J26 テラス" + i + " #J26テラス");
        }
        SingleContributionActivity post = open(newPost(5, 4, "J26 テラス12 #J26テラス"));
        TextView caption = post.findViewById(R.id.txt_comment);
        Spanned text = (Spanned) caption.getText();
        // Finds the tag's offset in the caption and takes the clickable span that covers its first
        // character.
        int at = text.toString().indexOf("#J26テラス");
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(caption);
        Intent next = started(post, HashTagFilteredGridContributionsActivity.class);
        // The tag name is passed without #, and the grid's title adds the # back.
        assertEquals("J26テラス", next.getStringExtra("hash.tag.name"));
        Activity grid = Robolectric.buildActivity(HashTagFilteredGridContributionsActivity.class, next).setup().get();
        assertEquals("#J26テラス", grid.getTitle().toString());
        RecyclerView photos = grid.findViewById(R.id.recycler_grid_filtered_contributions);
        waitFor(() -> photos.getChildCount() == 12);

        // Newest first, the grid reads テラス12, テラス11, テラス10, so index 2 is テラス10. The card list
        // must start from that post.
        photos.getChildAt(2).findViewById(R.id.img_contribution).performClick();
        Activity cards = Robolectric.buildActivity(HashTagFilteredListContributionsActivity.class,
                started(grid, HashTagFilteredListContributionsActivity.class)).setup().get();
        RecyclerView list = cards.findViewById(R.id.recycler_contributions);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals("#J26テラス", cards.getTitle().toString());
        assertTrue(texts(list.getChildAt(0)).containsAll(Arrays.asList("けんじ", "港のカフェ", "kenji　J26 テラス10 #J26テラス")));
    }

    static View screen(Activity activity) {
        // The decor view spans the whole window, so texts() reads every view on the screen.
        return activity.getWindow().getDecorView();
    }

    static SingleContributionActivity open(int id) {
        SingleContributionActivity post = Robolectric.buildActivity(SingleContributionActivity.class,
                new Intent().putExtra("contribution.id", id)).setup().get();
        // Waiting for the 0-like text both marks the load and limits this helper to posts nobody
        // has liked.
        waitFor(() -> texts(screen(post)).contains("いいね！0人"));
        return post;
    }

    /** 編集, then the editor's result handed back to the host. */
    static void editThrough(Activity host, Dialog menu, String caption) {
        choose(menu, "編集");
        // Edit is started for a result, and 9999 is the request code the host must receive back.
        ShadowActivity.IntentForResult edit = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(EditContributionActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(9999, edit.requestCode);
        EditContributionActivity editor = Robolectric.buildActivity(EditContributionActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.txt_comment)).setText(caption);
        editor.findViewById(R.id.btn_finish_edit_contribution).performClick();
        // Saving must finish the editor before its result is read.
        waitFor(editor::isFinishing);
        // Robolectric does not pass results between separately built activities, so the editor's
        // result code and intent are handed to the host here.
        shadowOf(host).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor(() -> true);
    }

    static void confirmDelete(Dialog before) {
        Dialog confirm = nextDialog(before);
        // The confirmation's texts read title, message, then the negative and positive buttons.
        assertEquals("[削除, 削除しますか？, いいえ, はい]", texts(confirm.getWindow().getDecorView()).toString());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static Dialog menu(View view, Dialog before) {
        view.findViewById(R.id.btn_other_action).performClick();
        return nextDialog(before);
    }

    static Dialog nextDialog(Dialog before) {
        // A dialog counts as new only if it differs from before and is showing. A null before
        // accepts any showing dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static List<String> items(Dialog dialog) {
        // Items are read from the AlertDialog's list adapter, so this works only on list dialogs.
        ListView list = ((AlertDialog) dialog).getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getItem(i).toString());
        }
        return out;
    }

    static void choose(Dialog dialog, String item) {
        // Fails with the item as the message when the menu does not offer it.
        assertTrue(item, items(dialog).contains(item));
        ((AlertDialog) dialog).getListView().performItemClick(null, items(dialog).indexOf(item), 0);
        waitFor(() -> true);
    }
}
