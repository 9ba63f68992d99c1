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

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.activity.contribution.EditContributionActivity;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileContributionListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Post jobs J19-J24 and J26. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PostJobTest extends AppTestBase {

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
