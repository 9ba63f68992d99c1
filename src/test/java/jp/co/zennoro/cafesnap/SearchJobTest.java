/*
 * Tests hashtag and user search on the search screen's tabs and provides the helpers that
 * SearchCafeJobTest imports statically. Each test opens the search screen from the drawer or the
 * home toolbar, selects a tab, finds its page fragment by walking the fragment tree, types a word
 * and presses Enter. It then waits for the list to change or for the empty-result dialog. Some
 * tests first create users through api() calls, so searches have known data.
 */
package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.hashtag.HashTagFilteredGridContributionsActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchActivity;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.search.HashTagSearchFragment;
import jp.co.zennoro.cafesnap.search.UserSearchFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J40-J41: searching hashtags and users from SearchActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SearchJobTest extends AppTestBase {

    @Test
    public void j40SearchHashtagsFromTheDrawer() {
        FragmentActivity search = openSearchFromDrawer();
        ((TabLayout) search.findViewById(R.id.tab_search)).getTabAt(2).select();
        View page = fragment(search, HashTagSearchFragment.class).getView();
        ListView list = page.findViewById(R.id.list_search_result);
        // Tags are listed before any word is typed.
        waitFor(() -> texts(list).contains("#珈琲"));

        enter(page.findViewById(R.id.search_word), "鎌倉");
        waitFor(() -> texts(list).equals(Collections.singletonList("#鎌倉")));
        // The single result row opens the contribution grid, passing the tag name without the #
        // sign.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(HashTagFilteredGridContributionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("鎌倉", next.getStringExtra("hash.tag.name"));

        enter(page.findViewById(R.id.search_word), "なしなし");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The empty-result dialog for hashtags repeats the query in its message.
        assertEquals("[該当するハッシュタグがありません, なしなし の検索結果は0件です, OK]", dialogTexts().toString());
    }

    @Test
    public void j41SearchUsersLoggedIn() {
        loginAs(1, "カフェ運営チーム");
        FragmentActivity search = openSearchFromDrawer();
        ((TabLayout) search.findViewById(R.id.tab_search)).getTabAt(1).select();
        View page = fragment(search, UserSearchFragment.class).getView();
        ListView list = page.findViewById(R.id.list_search_result);
        waitFor(() -> texts(list).contains("はなこ"));
        // Before a search, the list starts with the recommended-users heading.
        assertEquals("おすすめユーザ", texts(list).get(0));

        enter(page.findViewById(R.id.search_word), "たろう");
        waitFor(() -> !texts(list).contains("おすすめユーザ"));
        // A search replaces the heading with a row of name, area and follow button.
        assertEquals("[たろう, 大阪, フォロー]", texts(list).toString());
        View row = list.getChildAt(0);
        row.findViewById(R.id.img_grid_0_0).performClick();
        assertEquals(SingleContributionActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        row.findViewById(R.id.txt_nickname).performClick();
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The nickname opens the profile of user 3, passed as a string extra.
        assertEquals("3", profile.getStringExtra("other.user.id"));

        // A user with no posts: a grey slot opens nothing, also in a row the list reuses from たろう's.
        JSONObject fresh = api("/auth/line", "access_token", "j41-" + System.nanoTime());
        // The nickname contains たろう, so the new user shows up in the same search.
        api("/user/profile/edit", "userID", fresh.optString("userID"), "token", fresh.optString("token"), "nickname", "J41 たろうの友だち");
        enter(page.findViewById(R.id.search_word), "たろう");
        waitFor(() -> texts(list).contains("J41 たろうの友だち"));
        // Position 1 is bound into the view already used for row 0, forcing the adapter's reuse
        // path.
        View reused = list.getAdapter().getView(1, list.getChildAt(0), list);
        reused.findViewById(R.id.img_grid_0_0).performClick();
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void j41SearchUsersBeyondTheFirstPage() {
        // A nanoTime prefix keeps these users from matching users made by earlier runs.
        String prefix = "J41頁" + System.nanoTime() + "-";
        for (int i = 0; i < 12; i++) { // a page holds 10
            JSONObject user = api("/auth/line", "access_token", prefix + i);
            api("/user/profile/edit", "userID", user.optString("userID"), "token", user.optString("token"), "nickname", prefix + i);
        }
        loginAs(1, "カフェ運営チーム");
        FragmentActivity search = openSearchFromDrawer();
        ((TabLayout) search.findViewById(R.id.tab_search)).getTabAt(1).select();
        View page = fragment(search, UserSearchFragment.class).getView();
        ListView list = page.findViewById(R.id.list_search_result);
        waitFor(() -> list.getAdapter() != null); // the recommended users
        enter(page.findViewById(R.id.search_word), prefix);
        // The first page stops at 10; selecting the last row loads the remaining 2, for 12 in all.
        waitFor(() -> list.getCount() == 10 && !texts(list).contains("おすすめユーザ"));
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getCount() == 12);
    }

    @Test
    public void j41SearchUsersLoggedOutFromTheHomeToolbar() {
        RootActivity root = launch();
        // The toolbar search action starts the same SearchActivity without any login.
        shadowOf(root).clickMenuItem(R.id.action_search);
        Intent intent = shadowOf(root).getNextStartedActivity();
        FragmentActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((TabLayout) search.findViewById(R.id.tab_search)).getTabAt(1).select();
        View page = fragment(search, UserSearchFragment.class).getView();
        ListView list = page.findViewById(R.id.list_search_result);

        enter(page.findViewById(R.id.search_word), "はなこ");
        waitFor(() -> !texts(list).contains("おすすめユーザ"));
        assertEquals("[はなこ, 東京, フォロー]", texts(list).toString());
        // While logged out, the follow button shows only the login-required toast.
        list.getChildAt(0).findViewById(R.id.btn_follow).performClick();
        assertEquals("ログインが必要です", ShadowToast.getTextOfLatestToast());

        enter(page.findViewById(R.id.search_word), "だれもいない");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Unlike the hashtag case, the user empty-result message does not repeat the query.
        assertEquals("[該当するユーザがいません, 検索結果は0件です, OK]", dialogTexts().toString());
    }

    /** The user opens the drawer item 検索 on the home screen. */
    static FragmentActivity openSearchFromDrawer() {
        RootActivity root = launch();
        NavigationView nav = root.findViewById(R.id.navigation_view);
        // The navigation listener is called directly rather than through an opened drawer; the
        // started intent is checked and built into a fresh SearchActivity.
        root.onNavigationItemSelected(nav.getMenu().findItem(R.id.drawer_search));
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    static Fragment fragment(FragmentActivity activity, Class<? extends Fragment> type) {
        // Idling first lets pending fragment transactions commit. The copied list grows while it
        // is walked, as each added fragment's children are appended, so the whole tree is searched
        // breadth-first. The first instance of the type wins, and a missing one fails the test.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            Fragment f = all.get(i);
            if (type.isInstance(f)) {
                return f;
            }
            if (f.isAdded()) {
                all.addAll(f.getChildFragmentManager().getFragments()); // a pager's pages
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Types the word and presses Enter on the keyboard. */
    static void enter(EditText field, String word) {
        field.setText(word);
        // Both the down and the up of Enter are sent, as for a real key press.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    static List<String> dialogTexts() {
        // Title, message and button labels of the latest dialog come back in one list; with no
        // dialog shown, getWindow throws a NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return texts(dialog.getWindow().getDecorView());
    }
}
