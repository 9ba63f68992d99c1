/*
 * Robolectric UI tests for the home timeline tabs and a profile's post grid, run on a 400dp by
 * 2000dp screen. Most tests seed posts through the API replacement with newPost or edit the app's
 * preferences, then launch RootActivity or build one screen from an Intent. They wait for known
 * texts, tap through the helpers at the bottom, and check the Intent the tap started. Those
 * helpers search only shown views and climb the view tree from a matched text to its list row or
 * its clickable ancestor. started() pops Robolectric's queue of started intents, so every tap must
 * be checked in the order it was made.
 */
package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.StaticWebViewActivity;
import jp.co.zennoro.cafesnap.activity.UserListActivity;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.information.OfficialInformationActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileContributionListActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.fragment.contribution.SingleContributionListFragment;
import jp.co.zennoro.cafesnap.fragment2.LatestContributionsFragment;
import jp.co.zennoro.cafesnap.util.HistoryManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Home timeline jobs J12, J14-J17 and J13 (a user's posts as full cards). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TimelineJobTest extends AppTestBase {

    /** J12: 記事 lists the articles; a tap opens one in the web view screen. */
    @Test
    public void articlesTabListsArticlesAndOpensOne() {
        RootActivity root = launch();
        // Tabs are matched by their shown title, so this breaks if the 記事 label text changes.
        selectTab(root, "記事");
        View frame = root.findViewById(R.id.content_frame);
        // The list fills from the API replacement after launch, so the title is waited for before
        // it is tapped.
        waitFor(() -> texts(frame).contains("鎌倉で古民家カフェめぐり"));
        click(frame, "鎌倉で古民家カフェめぐり");
        // Takes the oldest start not yet checked for root, which here must be the one the tap
        // above caused.
        Intent page = started(root, StaticWebViewActivity.class);
        assertEquals("鎌倉で古民家カフェめぐり", page.getStringExtra("page.title"));
        assertEquals(API.webBaseUrl() + "/articles/2", page.getStringExtra("static.url"));
    }

    /** J13: a photo in a user's profile grid opens that user's posts as full cards from the tapped one on. */
    @Test
    public void profileGridPhotoOpensTheUsersPostsAsFullCards() {
        // Seed user 3 posts at cafe 6; the returned id is what the grid tap must pass on.
        int id = newPost(3, 6, "J13 たろうの一枚");
        Activity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("other.user.id", "3")).setup().get();
        RecyclerView grid = profile.findViewById(R.id.list_profile_contributions);
        // The lambda also advances the main looper 300 ms per check, so posted loading work runs
        // before the child count is read.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return grid.getChildCount() > 0;
        });
        // Child 0 must be the post just made, since the id check below expects it.
        grid.getChildAt(0).findViewById(R.id.img_contribution).performClick();
        // The profile starts the next screen for result, so that queue is read here instead of
        // through started().
        Intent next = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(id, next.getIntExtra("contribution.id", 0));
        // The list screen is built from the very Intent the tap produced, so its extras decide
        // where the list starts.
        View list = Robolectric.buildActivity(ProfileContributionListActivity.class, next).setup().get()
                .findViewById(R.id.list_contributions);
        waitFor(() -> texts(list).contains("taro　J13 たろうの一枚"));
        List<String> shown = texts(list);
        // Traced card order: index 0 author, 1 cafe, 3 like count, 4 comment button, 5 nickname, a
        // full-width space and the message, 6 the author of the next card.
        assertEquals("[たろう, 喫茶 マルメロ]", shown.subList(0, 2).toString());
        assertEquals("[いいね！0人, コメント, taro　J13 たろうの一枚, たろう]", shown.subList(3, 7).toString());
        // The user's older posts follow the tapped one in the same list.
        assertTrue(shown.contains("taro　カレーとレモネード"));
    }

    /** J14: 新着 shows the newest cards, pages to the oldest, refreshes; taps open cafe, author, notice, posts. */
    @Test
    public void latestTabShowsPagesRefreshesAndOpensEachTarget() {
        // User 4 posts at cafe 2; the card below reads カフェ ソラノイロ and みさき back from that seed.
        newPost(4, 2, "J14 ソファでひと息");
        RootActivity root = launch();
        View frame = root.findViewById(R.id.content_frame);
        waitFor(() -> texts(frame).contains("J14 ソファでひと息"));
        View card = card(find(frame, "J14 ソファでひと息"));
        // A card's texts in order: cafe name, area, author, message.
        assertEquals("[カフェ ソラノイロ, 下北沢, みさき, J14 ソファでひと息]", texts(card).toString());
        assertTrue(texts(frame).containsAll(Arrays.asList("フォトコンテスト開催中", "CafeSnap公式")));
        // Each tap is followed at once by started(), which consumes that Intent; swapping the
        // order would match the wrong screen.
        click(card, "カフェ ソラノイロ");
        assertEquals(2, started(root, StoreDetailActivity.class).getIntExtra("cafe.id", 0));
        click(card, "みさき");
        assertEquals("4", started(root, ProfileActivity.class).getStringExtra("other.user.id"));
        click(frame, "フォトコンテスト開催中");
        assertEquals(3, started(root, OfficialInformationActivity.class).getIntExtra("information.id", 0));

        // Scrolling to the current last item loads the next page; repeating until the oldest
        // seeded post shows walks through every page.
        RecyclerView grid = frame.findViewById(R.id.recycler_grid_home_contributions);
        waitFor(() -> {
            grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
            return texts(frame).contains("本に囲まれて静かな時間。 #ブックカフェ");
        });
        // A post made after the first load shows only after onRefresh, so the refresh is called on
        // the LatestContributionsFragment found among the content fragment's children.
        newPost(4, 2, "J14 おかわり");
        ((Fragment) root.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getChildFragmentManager()
                .getFragments().stream().filter(f -> f instanceof LatestContributionsFragment).findFirst()
                .map(f -> (LatestContributionsFragment) f).get().onRefresh();
        // The new post lands at the top, so the grid is scrolled back to position 0 before
        // checking.
        waitFor(() -> {
            grid.scrollToPosition(0);
            return texts(frame).contains("J14 おかわり");
        });

        // Tapping the photo replaces the content frame with SingleContributionListFragment; the
        // wait checks both the fragment type and its first like count.
        card(find(frame, "J14 ソファでひと息")).findViewById(R.id.img_home_contribution).performClick();
        waitFor(() -> root.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SingleContributionListFragment
                && texts(frame).contains("いいね！0人"));
        List<String> list = texts(root.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView());
        assertEquals("[みさき, カフェ ソラノイロ]", list.subList(0, 2).toString());
        // The list opens at the tapped card, not at the newest post.
        assertEquals("[いいね！0人, コメント, misaki　J14 ソファでひと息]", list.subList(3, 6).toString());

        // Opened at a card other than the newest, the list ends at the oldest post and asks no further.
        ListView cards = frame.findViewById(R.id.list_contributions);
        // Selecting the last row loads older posts until the oldest seeded one shows.
        waitFor(() -> {
            cards.setSelection(cards.getCount() - 1);
            return texts(cards).contains("hanako　本に囲まれて静かな時間。 #ブックカフェ");
        });
        keepDoing(() -> cards.setSelection(cards.getCount() - 1), 1000);
    }

    /** J15: フォロー shows followed users' cards and a recommended-users row whose "more" lists them. */
    @Test
    public void followTabShowsTimelineAndRecommendedUsers() {
        // Both seed users post at cafe 3; after loginAs(6) the viewer's own post shows on the
        // follow timeline too.
        newPost(6, 3, "J15 ゆいの新作");
        newPost(4, 3, "J15 みさきの新作");
        loginAs(6, "ゆい");
        HistoryManager.addUserHistory("4", RuntimeEnvironment.getApplication()); // ゆい saw みさき's profile
        RootActivity root = launch();
        View frame = root.findViewById(R.id.content_frame);
        // Timeline cards show the account name, a full-width space and the message as one text.
        waitFor(() -> texts(frame).contains("yui　J15 ゆいの新作"));
        assertTrue(texts(frame).contains("misaki　J15 みさきの新作"));
        RecyclerView list = frame.findViewById(R.id.recycler_contributions);
        // Scrolls 300 px per check until the recommended-users button exists and is shown.
        waitFor(() -> {
            list.scrollBy(0, 300);
            return frame.findViewById(R.id.btn_footer) != null && frame.findViewById(R.id.btn_footer).isShown();
        });
        // Climbs from the button to its list row, the recommended-users section.
        View section = card(frame.findViewById(R.id.btn_footer));
        List<String> shown = texts(section);
        section.findViewById(R.id.btn_footer).performClick();
        Intent more = started(root, UserListActivity.class);
        Activity users = Robolectric.buildActivity(UserListActivity.class, more).setup().get();
        assertEquals(more.getStringExtra("user.list.title"), users.getTitle().toString());
        List<String> listed = texts(users.findViewById(R.id.recycler_user_list));
        // Only the section's middle texts, between its first and its last, must appear in the full
        // user list.
        assertTrue(listed + " / " + shown, listed.containsAll(shown.subList(1, shown.size() - 1)));

        // Row 1 (the one user seen) reused at row 5 (recommendations, two users or more) shows each user it binds.
        RecyclerView.ViewHolder reused = list.findViewHolderForAdapterPosition(1);
        list.getAdapter().getItemViewType(5);
        // Binding position 5 into the holder laid out for position 1 reuses that row's views for
        // other data.
        list.getAdapter().bindViewHolder(reused, 5);
        int[] rows = {R.id.layout_insertion_user1, R.id.layout_insertion_user2, R.id.layout_insertion_user3};
        int[] names = {R.id.txt_user_nickname1, R.id.txt_user_nickname2, R.id.txt_user_nickname3};
        for (int i = 0; i < 3; i++) {
            // A row counts as bound when its nickname is non-empty; exactly those rows must be
            // visible, so a row left visible from the earlier bind fails here.
            boolean bound = ((TextView) reused.itemView.findViewById(names[i])).getText().length() > 0;
            assertEquals(bound, reused.itemView.findViewById(rows[i]).getVisibility() == View.VISIBLE);
        }
    }

    /** J16: ランキング lists the most liked posts with their counts; a tap opens the post. */
    @Test
    public void rankingTabListsMostLikedPostsAndOpensOne() throws Exception {
        RootActivity root = launch();
        selectTab(root, "ランキング");
        // The expected top entry is read from the API replacement, so the test does not depend on
        // a fixed ranking.
        JSONObject top = api("/ranking/contribution/like").getJSONArray("records").getJSONObject(0);
        RecyclerView list = root.findViewById(R.id.content_frame).findViewById(R.id.recycler_contributions);
        // More than one row means the adapter is set and row 0 is laid out.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1);
        // Row 0 holds exactly two texts: the nickname and the like count as the API returns it in
        // string form.
        assertEquals(Arrays.asList(top.getString("nickname"), top.getString("likeCount")), texts(list.getChildAt(0)));
        list.getChildAt(0).performClick();
        assertEquals(top.getInt("contributionID"),
                started(root, SingleContributionActivity.class).getIntExtra("contribution.id", 0));
    }

    /** J17: 履歴 lists the cafes the user opened, newest first; a tap opens the cafe. */
    @Test
    public void historyTabListsViewedCafesAndOpensOne() {
        // Cafe 2 is opened first and cafe 6 last, which sets the newest-first order checked below.
        loginAs(5, "けんじ");
        for (int cafe : new int[] {2, 6}) {
            Activity detail = Robolectric.buildActivity(StoreDetailActivity.class,
                    new Intent().putExtra("cafe.id", cafe)).setup().get();
            waitFor(() -> texts(detail.getWindow().getDecorView()).contains(cafe == 2 ? "カフェ ソラノイロ" : "喫茶 マルメロ"));
        }
        // A cafe seen in between has closed since (the seed's cafe 7): the server leaves it out.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The stored history is JSON; inserting {"id":7} at the first "},{" puts cafe 7 between
        // the two stored entries, and with fewer than two entries nothing is inserted.
        prefs.edit().putString("cafeHistoryTimeline", prefs.getString("cafeHistoryTimeline", "").replace("},{", "},{\"id\":7},{")).apply();
        RootActivity root = launch();
        selectTab(root, "履歴");
        RecyclerView list = root.findViewById(R.id.content_frame).findViewById(R.id.recycler_view);
        // Exactly two rows means the server left out cafe 7.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        selectTab(root, "ランキング");
        selectTab(root, "履歴"); // each visit asks for the next page
        keepDoing(() -> { }, 500);
        // The extra page request from revisiting the tab adds no rows, duplicates included.
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: 喫茶 マルメロ, cafe 6 and opened last, is row 0.
        assertEquals("[喫茶 マルメロ, 中崎町]", texts(list.getChildAt(0)).subList(0, 2).toString());
        assertEquals("[カフェ ソラノイロ, 下北沢]", texts(list.getChildAt(1)).subList(0, 2).toString());
        list.getChildAt(1).performClick();
        assertEquals(2, started(root, StoreDetailActivity.class).getIntExtra("cafe.id", 0));
    }

    /**
     * Selects every tab whose text equals title; if none does, the current selection stays.
     */
    static void selectTab(RootActivity root, String title) {
        TabLayout tabs = root.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(tabs.getTabAt(i).getText().toString())) {
                tabs.getTabAt(i).select();
            }
        }
        waitFor(() -> true);
    }

    /**
     * If nothing was started, next is null and getComponent throws, so the test fails there.
     */
    static Intent started(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The shown TextView with exactly this text. */
    static TextView find(View view, String text) {
        // Only a shown view matches; a hidden one with the same text is skipped.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return (TextView) view;
        }
        // Children of a hidden group are never searched, and the first match in depth-first order
        // wins.
        for (int i = 0; view instanceof ViewGroup && view.isShown() && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row that holds the view. */
    static View card(View view) {
        assertNotNull(view);
        // A view in no RecyclerView or ListView climbs to the top of its tree and ends in an
        // exception instead of a return.
        while (!(view.getParent() instanceof RecyclerView) && !(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the text, or the nearest ancestor that listens for taps. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        // With no clickable ancestor the climb leaves the view tree and throws.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
    }

    /** Posts a photo as a seed user straight to the API replacement; returns the new post's id. */
    static int newPost(int userId, int cafeId, String message) {
        // Seed tokens follow token-<userId>, so user 4 sends token-4; picture is sent as the
        // literal jpg.
        try {
            return api("/contribution/register", "userID", "" + userId, "token", "token-" + userId, "cafeID", "" + cafeId,
                    "genre", "food", "message", message, "picture", "jpg").getInt("contributionID");
        } catch (JSONException e) {
            // JSON errors become assertion failures, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
