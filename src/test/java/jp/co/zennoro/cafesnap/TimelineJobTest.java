package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.StaticWebViewActivity;
import jp.co.zennoro.cafesnap.activity.UserListActivity;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileContributionListActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.fragment.contribution.SingleContributionListFragment;
import jp.co.zennoro.cafesnap.fragment2.LatestContributionsFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Home timeline jobs J12-J17 and J13 (full post cards). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TimelineJobTest extends AppTestBase {

    /** J12: the 記事 tab lists the articles; a tap opens the article in the web view screen. */
    @Test
    public void articlesTabListsArticlesAndOpensOneInTheWebView() {
        RootActivity root = launch();
        selectTab(root, "記事");
        View frame = root.findViewById(R.id.content_frame);
        waitFor(() -> texts(frame).contains("鎌倉で古民家カフェめぐり"));
        click(frame, "鎌倉で古民家カフェめぐり");
        Intent next = shadowOf(root).getNextStartedActivity();
        assertEquals(StaticWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("鎌倉で古民家カフェめぐり", next.getStringExtra("page.title"));
        assertEquals(API.webBaseUrl() + "/articles/2", next.getStringExtra("static.url"));
    }

    /** J13: a photo in a user's profile grid opens that user's posts as full cards from the tapped one on. */
    @Test
    public void profileGridPhotoOpensTheUsersPostsAsFullCards() {
        int id = newPost(3, 6, "J13 たろうの一枚");
        Activity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("other.user.id", "3")).setup().get();
        RecyclerView grid = profile.findViewById(R.id.list_profile_contributions);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return grid.getChildCount() > 0;
        });
        grid.getChildAt(0).findViewById(R.id.img_contribution).performClick();
        Intent next = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(id, next.getIntExtra("contribution.id", 0));
        Activity posts = Robolectric.buildActivity(ProfileContributionListActivity.class, next).setup().get();
        View list = posts.findViewById(R.id.list_contributions);
        waitFor(() -> texts(list).contains("taro　J13 たろうの一枚"));
        List<String> shown = texts(list);
        assertEquals("[たろう, 喫茶 マルメロ]", shown.subList(0, 2).toString());
        assertEquals("[いいね！0人, コメント, taro　J13 たろうの一枚, たろう]", shown.subList(3, 7).toString());
        assertTrue(shown.contains("taro　カレーとレモネード"));
    }

    /** J14: 新着 lists the newest cards, pages to the oldest post, refreshes, and each tap opens its screen. */
    @Test
    public void latestTabShowsCardsPagesRefreshesAndOpensPostCafeAuthorAndNotice() {
        int id = newPost(4, 2, "J14 ソファでひと息");
        RootActivity root = launch();
        View frame = root.findViewById(R.id.content_frame);
        waitFor(() -> texts(frame).contains("J14 ソファでひと息"));
        View card = card(find(frame, "J14 ソファでひと息"));
        assertEquals("[カフェ ソラノイロ, 下北沢, みさき, J14 ソファでひと息]", texts(card).toString());
        assertTrue(texts(frame).containsAll(java.util.Arrays.asList("フォトコンテスト開催中", "CafeSnap公式")));

        click(card, "カフェ ソラノイロ");
        Intent cafe = shadowOf(root).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), cafe.getComponent().getClassName());
        assertEquals(2, cafe.getIntExtra("cafe.id", 0));
        click(card, "みさき");
        assertEquals("4", shadowOf(root).getNextStartedActivity().getStringExtra("other.user.id"));
        click(card(find(frame, "フォトコンテスト開催中")), "フォトコンテスト開催中");
        assertEquals(3, shadowOf(root).getNextStartedActivity().getIntExtra("information.id", 0));

        RecyclerView grid = frame.findViewById(R.id.recycler_grid_home_contributions);
        waitFor(() -> {
            grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
            return texts(frame).contains("本に囲まれて静かな時間。 #ブックカフェ");
        });
        newPost(4, 2, "J14 おかわり");
        LatestContributionsFragment latest = (LatestContributionsFragment) ((Fragment) root.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LatestContributionsFragment).findFirst().get();
        latest.onRefresh();
        waitFor(() -> {
            grid.scrollToPosition(0);
            return texts(frame).contains("J14 おかわり");
        });

        card(find(frame, "J14 ソファでひと息")).findViewById(R.id.img_home_contribution).performClick();
        waitFor(() -> root.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SingleContributionListFragment
                && texts(frame).contains("いいね！0人"));
        List<String> list = texts(root.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView());
        assertEquals("[みさき, カフェ ソラノイロ]", list.subList(0, 2).toString());
        assertEquals("[いいね！0人, コメント, misaki　J14 ソファでひと息]", list.subList(3, 6).toString());
    }

    /** J15: フォロー shows followed users' cards with a recommended-users row whose "more" opens the list. */
    @Test
    public void followTabShowsTimelineAndRecommendedUsersWithTheirList() {
        newPost(6, 3, "J15 ゆいの新作");
        loginAs(6, "ゆい");
        RootActivity root = launch();
        View frame = root.findViewById(R.id.content_frame);
        waitFor(() -> texts(frame).contains("yui　J15 ゆいの新作"));
        assertTrue(texts(frame).contains("misaki　縁側でひと休み #鎌倉"));
        RecyclerView list = frame.findViewById(R.id.recycler_contributions);
        waitFor(() -> {
            list.scrollBy(0, 300);
            return frame.findViewById(R.id.btn_footer) != null && frame.findViewById(R.id.btn_footer).isShown();
        });
        View section = card(frame.findViewById(R.id.btn_footer));
        List<String> shown = texts(section);
        section.findViewById(R.id.btn_footer).performClick();
        Intent more = shadowOf(root).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), more.getComponent().getClassName());
        Activity users = Robolectric.buildActivity(UserListActivity.class, more).setup().get();
        assertEquals(more.getStringExtra("user.list.title"), users.getTitle().toString());
        List<String> listed = texts(users.findViewById(R.id.recycler_user_list));
        assertTrue(listed + " / " + shown, listed.containsAll(shown.subList(1, shown.size() - 1)));
    }

    /** J16: ランキング lists the most liked posts with their counts; a tap opens the post. */
    @Test
    public void rankingTabListsMostLikedPostsAndOpensOne() throws Exception {
        RootActivity root = launch();
        selectTab(root, "ランキング");
        JSONObject top = apiGet("/ranking/contribution/like").getJSONArray("records").getJSONObject(0);
        View frame = root.findViewById(R.id.content_frame);
        RecyclerView list = frame.findViewById(R.id.recycler_contributions);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1);
        View first = list.getChildAt(0);
        assertEquals(Arrays.asList(top.getString("nickname"), top.getString("likeCount")), texts(first));
        first.performClick();
        Intent post = shadowOf(root).getNextStartedActivity();
        assertEquals(SingleContributionActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(top.getInt("contributionID"), post.getIntExtra("contribution.id", 0));
    }

    /** J17: 履歴 lists the cafes the user opened, newest first; a tap opens the cafe. */
    @Test
    public void historyTabListsViewedCafesAndOpensOne() {
        loginAs(5, "けんじ");
        for (int cafe : new int[] {2, 6}) {
            Activity detail = Robolectric.buildActivity(StoreDetailActivity.class,
                    new Intent().putExtra("cafe.id", cafe)).setup().get();
            waitFor(() -> texts(detail.getWindow().getDecorView()).contains(cafe == 2 ? "カフェ ソラノイロ" : "喫茶 マルメロ"));
        }
        RootActivity root = launch();
        selectTab(root, "履歴");
        View frame = root.findViewById(R.id.content_frame);
        RecyclerView list = frame.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("[喫茶 マルメロ, 中崎町]", texts(list.getChildAt(0)).subList(0, 2).toString());
        assertEquals("[カフェ ソラノイロ, 下北沢]", texts(list.getChildAt(1)).subList(0, 2).toString());
        list.getChildAt(1).performClick();
        Intent cafe = shadowOf(root).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), cafe.getComponent().getClassName());
        assertEquals(2, cafe.getIntExtra("cafe.id", 0));
    }

    static JSONObject apiGet(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API.apiBaseUrl() + path).openConnection();
        return new JSONObject(new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    static void selectTab(RootActivity root, String title) {
        TabLayout tabs = root.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(tabs.getTabAt(i).getText().toString())) {
                tabs.getTabAt(i).select();
            }
        }
        waitFor(() -> true);
    }

    /** The shown TextView with exactly this text. */
    static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row (child of a RecyclerView or ListView) that holds the view. */
    static View card(View view) {
        assertNotNull(view);
        while (!(view.getParent() instanceof RecyclerView) && !(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Posts a photo as a seed user straight to the API replacement; returns the new post's id. */
    static int newPost(int userId, int cafeId, String message) {
        try {
            String b = "----j08";
            StringBuilder body = new StringBuilder();
            String[][] fields = {{"userID", "" + userId}, {"token", "token-" + userId}, {"cafeID", "" + cafeId},
                    {"genre", "food"}, {"message", message}};
            for (String[] f : fields) {
                body.append("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n");
            }
            body.append("--" + b + "\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"a.jpg\"\r\n\r\njpg\r\n--" + b + "--\r\n");
            HttpURLConnection c = (HttpURLConnection) new URL(API.apiBaseUrl() + "/contribution/register").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            assertEquals(200, c.getResponseCode());
            String reply = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            return new JSONObject(reply).getInt("contributionID");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the text, or the nearest ancestor that listens for taps. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
    }
}
