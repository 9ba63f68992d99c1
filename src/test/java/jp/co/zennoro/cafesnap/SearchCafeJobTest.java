package jp.co.zennoro.cafesnap;

import static jp.co.zennoro.cafesnap.SearchJobTest.dialogTexts;
import static jp.co.zennoro.cafesnap.SearchJobTest.enter;
import static jp.co.zennoro.cafesnap.SearchJobTest.fragment;
import static jp.co.zennoro.cafesnap.SearchJobTest.openSearchFromDrawer;
import static jp.co.zennoro.cafesnap.SearchJobTest.signInFresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import jp.co.zennoro.cafesnap.activity.search.SearchResultActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.activity.store.register.RegisterNewCafeActivity;
import jp.co.zennoro.cafesnap.search.SearchMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J42-J46: searching cafes from the お店をさがす tab of SearchActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SearchCafeJobTest extends AppTestBase {

    @Test
    public void j42SearchCafesByFreeWord() throws Exception {
        signInFresh("j42-viewer");
        FragmentActivity search = openSearchFromDrawer();
        View page = fragment(search, SearchMenuFragment.class).getView();
        AutoCompleteTextView word = page.findViewById(R.id.search_word);
        word.setText("こーひー");
        waitFor(() -> word.getAdapter() != null);
        assertEquals("珈琲 木漏れ日", word.getAdapter().getItem(0));

        enter(word, "珈琲");
        FragmentActivity result = start(search);
        ListView list = result.findViewById(R.id.list_search_result);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        assertEquals("お探しのカフェが見つからない場合は、カフェを新規登録する", texts(list).get(0));
        View row = list.getChildAt(1);
        assertEquals("珈琲 木漏れ日", ((TextView) row.findViewById(R.id.txt_cafe_name)).getText().toString());
        TextView count = row.findViewById(R.id.txt_favorite_count);
        int before = Integer.parseInt(count.getText().toString());

        row.findViewById(R.id.button_favorite).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_wish).performClick();
        waitFor(() -> "「行きたい」に登録しました。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(String.valueOf(before + 1), ((TextView) list.getChildAt(1).findViewById(R.id.txt_favorite_count)).getText().toString());
        list.getChildAt(1).findViewById(R.id.button_favorite).performClick(); // and back, for the other tests
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_release).isEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_release).performClick();
        waitFor(() -> "お気に入りから解除しました。".equals(ShadowToast.getTextOfLatestToast()));

        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent cafe = shadowOf(result).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), cafe.getComponent().getClassName());
        assertEquals(1, cafe.getIntExtra("cafe.id", 0));
        list.getChildAt(0).performClick();
        assertEquals(RegisterNewCafeActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j42FreeWordRules() {
        FragmentActivity search = openSearchFromDrawer();
        AutoCompleteTextView word = fragment(search, SearchMenuFragment.class).getView().findViewById(R.id.search_word);
        enter(word, "");
        assertEquals(null, shadowOf(search).getNextStartedActivity());

        enter(word, "どこにもない店");
        FragmentActivity result = start(search);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("[該当するカフェは見つかりませんでした, 条件を見直して再度検索してください。, はい]", dialogTexts().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(result::isFinishing);

        ListView list = result.findViewById(R.id.list_search_result);
        list.getChildAt(0).performClick();
        assertEquals("ログインが必要です", ShadowToast.getTextOfLatestToast());
    }

    /** Builds the screen the activity started (the host's part). */
    private static FragmentActivity start(FragmentActivity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }
}
