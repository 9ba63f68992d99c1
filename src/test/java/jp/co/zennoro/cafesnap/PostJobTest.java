package jp.co.zennoro.cafesnap;

import static jp.co.zennoro.cafesnap.TimelineJobTest.card;
import static jp.co.zennoro.cafesnap.TimelineJobTest.find;
import static jp.co.zennoro.cafesnap.TimelineJobTest.newPost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.zennoro.cafesnap.activity.CommentActivity;
import jp.co.zennoro.cafesnap.activity.LikeUsersActivity;
import jp.co.zennoro.cafesnap.activity.StaticWebViewActivity;
import jp.co.zennoro.cafesnap.activity.contribution.EditContributionActivity;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.login.LoginActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileContributionListActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Post jobs J19-J24 and J26. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PostJobTest extends AppTestBase {

    /** J19: a post shows author, cafe, caption, like and comment counts; names open the cafe and the author. */
    @Test
    public void singlePostShowsItsDetailsAndOpensCafeAndAuthor() {
        int id = newPost(3, 2, "J19 窓際の席");
        SingleContributionActivity post = open(id);
        View screen = post.getWindow().getDecorView();
        assertTrue(texts(screen).containsAll(Arrays.asList("たろう", "カフェ ソラノイロ", "いいね！0人", "taro　J19 窓際の席", "コメント")));
        post.findViewById(R.id.txt_cafe_name).performClick();
        Intent cafe = shadowOf(post).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), cafe.getComponent().getClassName());
        assertEquals(2, cafe.getIntExtra("cafe.id", 0));
        assertEquals("カフェ ソラノイロ", cafe.getStringExtra("cafe.name"));
        post.findViewById(R.id.txt_user_name).performClick();
        assertEquals("3", shadowOf(post).getNextStartedActivity().getStringExtra("other.user.id"));
    }

    /** J19/J20/J22 checks: logged out, the heart and the comment icon ask for login; 0 likes open no list. */
    @Test
    public void loggedOutPostActionsAskForLoginAndZeroLikesOpenNothing() {
        SingleContributionActivity post = open(newPost(3, 2, "J20 ログインなし"));
        for (int button : new int[] {R.id.btn_like, R.id.img_comment}) {
            post.findViewById(button).performClick();
            assertEquals("ログインが必要です", ShadowToast.getTextOfLatestToast());
            assertEquals(LoginActivity.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
            ShadowToast.reset();
        }
        assertFalse(post.findViewById(R.id.btn_like).isActivated());
        post.findViewById(R.id.txt_like_count).performClick();
        assertEquals(null, shadowOf(post).getNextStartedActivity());
    }

    /** J20: the heart likes and unlikes; the count comes from the server's reply. */
    @Test
    public void heartLikesThenUnlikesThePost() {
        int id = newPost(3, 4, "J20 いいねして");
        loginAs(5, "けんじ");
        SingleContributionActivity post = open(id);
        View screen = post.getWindow().getDecorView();
        View heart = post.findViewById(R.id.btn_like);
        heart.performClick();
        waitFor(() -> texts(screen).contains("いいね！1人"));
        assertTrue(heart.isActivated());
        heart.performClick();
        waitFor(() -> texts(screen).contains("いいね！0人"));
        assertFalse(heart.isActivated());
    }

    /** J21: "いいね！N人" opens the users who liked the post; a user opens the profile. */
    @Test
    public void likeCountOpensTheUsersWhoLikedIt() {
        int id = newPost(3, 4, "J21 だれがいいね");
        loginAs(6, "ゆい");
        SingleContributionActivity post = open(id);
        post.findViewById(R.id.btn_like).performClick();
        waitFor(() -> texts(post.getWindow().getDecorView()).contains("いいね！1人"));
        post.findViewById(R.id.txt_like_count).performClick();
        Intent next = shadowOf(post).getNextStartedActivity();
        assertEquals(LikeUsersActivity.class.getName(), next.getComponent().getClassName());
        LikeUsersActivity users = Robolectric.buildActivity(LikeUsersActivity.class, next).setup().get();
        GridView grid = users.findViewById(R.id.grid_users_list);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
        assertTrue(texts(grid).contains("ゆい"));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("6", shadowOf(users).getNextStartedActivity().getStringExtra("other.user.id"));
    }

    /** J22: the comment icon opens the comments under the caption; a comment is written, then deleted. */
    @Test
    public void commentsAreReadWrittenAndDeleted() {
        int id = newPost(4, 5, "J22 コメントしてね");
        loginAs(6, "ゆい");
        SingleContributionActivity post = open(id);
        post.findViewById(R.id.img_comment).performClick();
        Intent next = shadowOf(post).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), next.getComponent().getClassName());
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, next).setup().get();
        ListView list = comments.findViewById(R.id.list_comment);
        waitFor(() -> list.getAdapter() != null);
        assertTrue(texts(list).containsAll(Arrays.asList("みさき", "J22 コメントしてね")));
        EditText input = comments.findViewById(R.id.edit_comment);

        input.setText("  ");
        comments.findViewById(R.id.btn_comment).performClick();
        assertEquals("コメントを入力してください。", ShadowToast.getTextOfLatestToast());
        input.setText("おいしそう！");
        comments.findViewById(R.id.btn_comment).performClick();
        waitFor(() -> "コメントを投稿しました。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("yui", "おいしそう！"), texts(list.getChildAt(1)).subList(0, 2));
        assertEquals("", input.getText().toString());

        Dialog before = ShadowDialog.getLatestDialog();
        list.performItemClick(list.getChildAt(1), 1, 0);
        Dialog menu = nextDialog(before);
        assertEquals("[削除, キャンセル]", items(menu).toString());
        choose(menu, "削除");
        Dialog confirm = nextDialog(menu);
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "コメントを削除しました。".equals(ShadowToast.getTextOfLatestToast())
                && !texts(list).contains("おいしそう！"));
    }

    /** J23: another user's post offers シェア (post text and link) and 通報 (report form with the id). */
    @Test
    public void othersPostIsSharedWithItsLinkAndReported() throws Exception {
        int id = newPost(4, 1, "J23 シェアして");
        loginAs(6, "ゆい");
        SingleContributionActivity post = open(id);
        View screen = post.getWindow().getDecorView();
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(post.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(post.getPackageManager()).addIntentFilterForActivity(chat, send);

        Dialog menu = menu(screen, null);
        assertEquals("[シェア, 通報, キャンセル]", items(menu).toString());
        choose(menu, "シェア");
        Intent chooser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.chat.Share", share.getComponent().getClassName());
        assertEquals("J23 シェアして\n" + API.webBaseUrl() + "/p/" + id, share.getStringExtra(Intent.EXTRA_TEXT));

        choose(menu(screen, menu), "通報");
        Intent report = shadowOf(post).getNextStartedActivity();
        assertEquals(StaticWebViewActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("通報", report.getStringExtra("page.title"));
        assertEquals(post.getString(R.string.report_form_url) + id, report.getStringExtra("static.url"));
    }

    /** J24 on a single post: 編集 opens the editor and its result updates the caption; 削除 deletes and closes. */
    @Test
    public void ownSinglePostMenuEditsThenDeletesThePost() throws Exception {
        int id = newPost(2, 1, "J24 編集前");
        loginAs(2, "はなこ");
        SingleContributionActivity post = open(id);
        View screen = post.getWindow().getDecorView();

        Dialog menu = menu(screen, null);
        assertEquals("[シェア, 編集, 削除, キャンセル]", items(menu).toString());
        ShadowActivity.IntentForResult edit = editThrough(post, menu, "J24 編集後 #J24タグ");
        assertTrue(texts(screen).contains("hanako　J24 編集後 #J24タグ"));

        choose(menu(screen, menu), "削除");
        confirmDelete(menu);
        waitFor(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        assertEquals(404, ((java.net.HttpURLConnection) new java.net.URL(API.apiBaseUrl() + "/contribution/detail/" + id)
                .openConnection()).getResponseCode());
    }

    /** J24 in a post list: 編集 updates the card from the editor's result; 削除 removes the row. */
    @Test
    public void ownPostInListIsEditedThenDeletedFromTheList() {
        int id = newPost(2, 3, "J24 一覧の投稿");
        loginAs(2, "はなこ");
        ProfileContributionListActivity list = Robolectric.buildActivity(ProfileContributionListActivity.class,
                new Intent().putExtra("other.user.id", "2").putExtra("contribution.id", id)).setup().get();
        View rows = list.findViewById(R.id.list_contributions);
        waitFor(() -> texts(rows).contains("hanako　J24 一覧の投稿"));

        View first = card(find(rows, "hanako　J24 一覧の投稿"));
        editThrough(list, menu(first, null), "J24 一覧で編集");
        assertTrue(texts(rows).contains("hanako　J24 一覧で編集"));

        Dialog before = ShadowDialog.getLatestDialog();
        choose(menu(card(find(rows, "hanako　J24 一覧で編集")), before), "削除");
        confirmDelete(before);
        waitFor(() -> !texts(rows).contains("hanako　J24 一覧で編集"));
        assertFalse(list.isFinishing());
    }

    static SingleContributionActivity open(int id) {
        SingleContributionActivity post = Robolectric.buildActivity(SingleContributionActivity.class,
                new Intent().putExtra("contribution.id", id)).setup().get();
        waitFor(() -> texts(post.getWindow().getDecorView()).contains("いいね！0人"));
        return post;
    }

    /** Chooses 編集, edits the caption in the editor it opens and hands its result back. */
    static ShadowActivity.IntentForResult editThrough(Activity host, Dialog menu, String caption) {
        choose(menu, "編集");
        ShadowActivity.IntentForResult edit = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(EditContributionActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(9999, edit.requestCode);
        EditContributionActivity editor = Robolectric.buildActivity(EditContributionActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.txt_comment)).setText(caption);
        editor.findViewById(R.id.btn_finish_edit_contribution).performClick();
        waitFor(editor::isFinishing);
        shadowOf(host).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor(() -> true);
        return edit;
    }

    static void confirmDelete(Dialog before) {
        Dialog confirm = nextDialog(before);
        assertEquals("削除しますか？", texts(confirm.getWindow().getDecorView()).get(1));
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps "…" in the view and waits for the post menu. */
    static Dialog menu(View view, Dialog before) {
        view.findViewById(R.id.btn_other_action).performClick();
        return nextDialog(before);
    }

    static Dialog nextDialog(Dialog before) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static List<String> items(Dialog dialog) {
        ListView list = ((AlertDialog) dialog).getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getItem(i).toString());
        }
        return out;
    }

    static void choose(Dialog dialog, String item) {
        int index = items(dialog).indexOf(item);
        assertTrue(item, index >= 0);
        ((AlertDialog) dialog).getListView().performItemClick(null, index, index);
        waitFor(() -> true);
    }
}
