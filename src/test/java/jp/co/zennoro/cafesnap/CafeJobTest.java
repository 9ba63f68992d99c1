package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import jp.co.zennoro.cafesnap.activity.FavoriteUsersActivity;
import jp.co.zennoro.cafesnap.activity.RegisteredStoreListActivity;
import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.profile.UserRequestedCafeActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreContributionListActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreContributionRankingActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreContributionThumbnailActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreMenusActivity;
import jp.co.zennoro.cafesnap.util.LoginStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J27 view a cafe, J28 its photos and posts, J30 its ranking and menu, J31 its fans, J38/J39 cafe lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class CafeJobTest extends AppTestBase {

    @Test
    public void j27CafeOpenedFromItsWebLinkShowsItsPage() {
        StoreDetailActivity a = openLink(1);
        View page = a.findViewById(R.id.container);
        assertEquals("珈琲 木漏れ日", a.getSupportActionBar().getTitle());
        assertTrue(texts(page).containsAll(Arrays.asList("東京都渋谷区道玄坂1-2-3\n最寄り駅：渋谷",
                "路地裏の小さな喫茶店。ネルドリップの深煎りが自慢です。", "03-1234-5678", "8:00〜20:00",
                "ハンドドリップ", "カフェラテ", "厚切りトースト", "カフェ運営チーム")));
        assertTrue(page.findViewById(R.id.layout_ranking_top_three).isShown());
        assertTrue(page.findViewById(R.id.btn_follow).isShown());
        page.findViewById(R.id.btn_open_mapapp).performClick();
        assertEquals("geo:0,0?q=35.6595,139.7005", next(a).getDataString());
        page.findViewById(R.id.btn_open_tel).performClick();
        assertTrue(dialogTexts().contains("この端末からは発信できません"));
    }

    @Test
    public void cafePageMessagesAndChecks() {
        StoreDetailActivity closed = open(StoreDetailActivity.class, cafeIntent(7));
        waitFor(closed::isFinishing);
        assertEquals("閉店した店舗か削除済みの店舗です", ShadowToast.getTextOfLatestToast());
        StoreDetailActivity noId = open(StoreDetailActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(API.webBaseUrl() + "/c/")));
        waitFor(noId::isFinishing);
        assertEquals("店舗情報が取得できませんでした", ShadowToast.getTextOfLatestToast());
        StoreDetailActivity unknown = open(StoreDetailActivity.class, cafeIntent(999));
        waitFor(unknown::isFinishing);
        assertEquals("店舗情報が取得できませんでした", ShadowToast.getTextOfLatestToast());

        StoreDetailActivity a = openLink(2);
        shadowOf(a).clickMenuItem(R.id.action_bookmark);
        assertEquals("ログインが必要です", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.layout_favorite_users_count).performClick();
        assertEquals("ログインが必要です", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.recruiting_banner).performClick();
        assertEquals("https://soranoiro.example/recruit", next(a).getDataString());

        // A load that ends while the screen is in the background is shown on return.
        ActivityController<StoreDetailActivity> c = Robolectric.buildActivity(StoreDetailActivity.class, cafeIntent(3)).create().start().resume().pause();
        waitFor(() -> "ロースタリー 川べり".equals(c.get().getSupportActionBar().getTitle()));
        c.resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(c.get().findViewById(R.id.container)).contains("自家焙煎のコーヒースタンド。川沿いのテラス席あり。"));
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp") // two cards more than fill the screen
    public void j28PhotoGalleryOpensTheCafePostsFromTheTappedPhotoAndRefreshes() {
        signInNewUser("j10-photos");
        StoreDetailActivity a = openLink(1);
        a.findViewById(R.id.btn_more_image).performClick();
        StoreContributionThumbnailActivity grid = open(StoreContributionThumbnailActivity.class, next(a));
        RecyclerView photos = grid.findViewById(R.id.recycler_view);
        waitFor(() -> photos.findViewWithTag(7) != null);
        photos.findViewWithTag(7).performClick();
        Intent posts = next(grid);
        assertEquals(7, posts.getIntExtra("contribution.id", 0));
        StoreContributionListActivity list = open(StoreContributionListActivity.class, posts);
        assertEquals("珈琲 木漏れ日", list.getSupportActionBar().getTitle());
        View content = list.findViewById(R.id.container);
        waitFor(() -> texts(content).contains("hanako\u3000朝の光がきれい"));
        assertFalse(texts(content).toString().contains("カフェラテのラテアートがかわいい"));
        RecyclerView cards = content.findViewById(R.id.recycler_contributions);
        keepDoing(() -> cards.scrollBy(0, 300), 1000); // to the end: the list stops at the cafe's oldest post
        assertEquals(2, cards.getAdapter().getItemCount());

        // Pull to refresh shows a photo posted after the gallery was opened.
        LoginStore.LoginUser me = LoginStore.getLoginUser(RuntimeEnvironment.getApplication());
        StoreContributionThumbnailActivity kamakura = open(StoreContributionThumbnailActivity.class, new Intent().putExtra("cafe.id", 5));
        RecyclerView shown = kamakura.findViewById(R.id.recycler_view);
        waitFor(() -> shown.findViewWithTag(14) != null);
        int added = api("/contribution/register", "userID", me.getUserId(), "token", me.getAccessToken(), "cafeID", "5",
                "genre", "food", "picture", "\u0001").optInt("contributionID");
        kamakura.onRefresh();
        waitFor(() -> shown.findViewWithTag(added) != null);
    }

    @Test
    public void j30CafeRankingAndFullMenu() {
        StoreDetailActivity a = openLink(1);
        a.findViewById(R.id.btn_more_ranking).performClick();
        StoreContributionRankingActivity ranking = open(StoreContributionRankingActivity.class, next(a));
        waitFor(() -> texts(ranking.findViewById(R.id.recycler_ranking)).containsAll(Arrays.asList("はなこ", "たろう", "みさき")));
        a.findViewById(R.id.btn_more_menu).performClick();
        StoreMenusActivity menu = open(StoreMenusActivity.class, next(a));
        waitFor(() -> texts(menu.findViewById(R.id.list_menu)).containsAll(Arrays.asList(
                "ドリップコーヒー", "ハンドドリップ", "エスプレッソ", "カフェラテ", "パン・サンド", "厚切りトースト")));
    }

    @Test
    public void j31UsersWhoFavoritedTheCafe() {
        String me = signInNewUser("j10-fans").getUserId();
        StoreDetailActivity a = openLink(1);
        a.findViewById(R.id.layout_favorite_users_count).performClick();
        FavoriteUsersActivity fans = open(FavoriteUsersActivity.class, next(a));
        AdapterView<?> grid = fans.findViewById(R.id.grid_users_list);
        waitFor(() -> texts(grid).containsAll(Arrays.asList("はなこ", "たろう", "けんじ")));
        View hanako = row(grid, "はなこ");
        grid.performItemClick(hanako, grid.getPositionForView(hanako), 0);
        assertEquals("2", next(fans).getStringExtra("other.user.id"));

        // The only fan leaves after the page was opened: its count still opens the screen, now empty.
        FavoriteJobTest.favorite(me, 8, 1);
        StoreDetailActivity kurumi = openLink(8);
        FavoriteJobTest.favorite(me, 8, 0);
        kurumi.findViewById(R.id.layout_favorite_users_count).performClick();
        AdapterView<?> none = open(FavoriteUsersActivity.class, next(kurumi)).findViewById(R.id.grid_users_list);
        waitFor(() -> none.getAdapter() != null);
        assertEquals(0, none.getAdapter().getCount());
    }

    @Test
    public void j38MyRegisteredAndReviewingCafesFromTheDrawerAndThePush() {
        loginAs(3, "たろう");
        RootActivity root = drawer(R.id.drawer_requestedcafe);
        assertEquals("あなたが登録したカフェ", root.getSupportActionBar().getTitle());
        View frame = root.findViewById(R.id.content_frame);
        waitFor(() -> row(frame, "喫茶 マルメロ") != null);
        ((TabLayout) frame.findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor(() -> row(frame, "くるみ珈琲") != null);
        assertTrue(texts(row(frame, "くるみ珈琲")).contains("新規"));
        row(frame, "くるみ珈琲").performClick();
        assertTrue(dialogTexts().contains("未登録の店舗です"));

        // Push type 2 opens the same tabs in their own screen; a registered cafe opens there.
        UserRequestedCafeActivity pushed = open(UserRequestedCafeActivity.class, new Intent());
        View content = pushed.findViewById(R.id.content_frame);
        waitFor(() -> row(content, "喫茶 マルメロ") != null);
        row(content, "喫茶 マルメロ").performClick();
        waitFor(() -> texts(content).contains("昭和から続く純喫茶。固めのプリンも人気。"));
        assertEquals("喫茶 マルメロ", pushed.getSupportActionBar().getTitle());
    }

    @Test
    public void j39LatestRegisteredCafesFromTheDrawer() {
        loginAs(5, "けんじ");
        RootActivity root = drawer(R.id.drawer_newcafe);
        assertEquals("最新店舗一覧", root.getSupportActionBar().getTitle());
        View frame = root.findViewById(R.id.content_frame);
        waitFor(() -> row(frame, "港のカフェ") != null);
        List<String> names = texts(frame);
        assertTrue(names.indexOf("喫茶 マルメロ") < names.indexOf("古民家茶房 ゆるり"));
        assertTrue(names.indexOf("古民家茶房 ゆるり") < names.indexOf("港のカフェ"));
        row(frame, "喫茶 マルメロ").findViewById(R.id.img_user_picture).performClick();
        assertEquals("3", next(root).getStringExtra("other.user.id"));
        View cafe = row(frame, "港のカフェ");
        ListView list = frame.findViewById(R.id.list_view);
        list.performItemClick(cafe, list.getPositionForView(cafe), 0);
        waitFor(() -> texts(frame).contains("海の見えるテラスカフェ。家族連れにも。"));
        assertEquals("港のカフェ", root.getSupportActionBar().getTitle());
    }

    /** J39: the cafesnap://new-cafe link of official notices opens the latest registered cafes. */
    @Test
    public void j39NewCafeLinkOpensTheLatestRegisteredCafes() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cafesnap://new-cafe"));
        ComponentName target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.getComponentName();
        assertEquals(RegisteredStoreListActivity.class.getName(), target.getClassName());
        RegisteredStoreListActivity list = open(RegisteredStoreListActivity.class, link.setComponent(target));
        View frame = list.findViewById(R.id.content_frame);
        waitFor(() -> row(frame, "港のカフェ") != null);

        // Logged out, the star of a cafe opened there asks for a login.
        ListView rows = frame.findViewById(R.id.list_view);
        rows.performItemClick(row(frame, "港のカフェ"), rows.getPositionForView(row(frame, "港のカフェ")), 0);
        waitFor(() -> texts(frame).contains("海の見えるテラスカフェ。家族連れにも。"));
        shadowOf(list).clickMenuItem(R.id.action_bookmark);
        assertEquals("ログインが必要です", ShadowToast.getTextOfLatestToast());
    }

    /** The web link /c/{id} handed over by a browser or another app. */
    static StoreDetailActivity openLink(int cafeId) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(API.webBaseUrl() + "/c/" + cafeId));
        StoreDetailActivity a = open(StoreDetailActivity.class, link);
        waitFor(() -> a.findViewById(R.id.txt_store_name) != null);
        return a;
    }

    static Intent cafeIntent(int cafeId) {
        return new Intent().putExtra("cafe.id", cafeId);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The innermost shown row (of a RecyclerView, ListView/GridView or ViewPager) showing the text, or null. */
    static View row(View view, String text) {
        boolean list = view instanceof RecyclerView || view instanceof AdapterView || view instanceof ViewPager;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            View found = row(child, text);
            found = found == null && list && texts(child).contains(text) ? child : found;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static RootActivity drawer(int item) {
        RootActivity root = launch();
        ((NavigationView) root.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return root;
    }
}
