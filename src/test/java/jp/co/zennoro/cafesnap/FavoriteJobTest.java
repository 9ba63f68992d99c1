package jp.co.zennoro.cafesnap;

import static jp.co.zennoro.cafesnap.CafeJobTest.drawer;
import static jp.co.zennoro.cafesnap.CafeJobTest.newUser;
import static jp.co.zennoro.cafesnap.CafeJobTest.next;
import static jp.co.zennoro.cafesnap.CafeJobTest.open;
import static jp.co.zennoro.cafesnap.CafeJobTest.openLink;
import static jp.co.zennoro.cafesnap.CafeJobTest.post;
import static jp.co.zennoro.cafesnap.CafeJobTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

import jp.co.zennoro.cafesnap.activity.FavoriteActivity;
import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.fragment2.StoreHistoryFragment;
import jp.co.zennoro.cafesnap.util.LoginStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J29 set a cafe's favorite status, J33 my favorites, J34 the favorites map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class FavoriteJobTest extends AppTestBase {

    @Test
    public void j29StarOnACafeOpenedFromItsLinkAndOnItsHistoryRow() {
        newUser("j10-star");
        StoreDetailActivity a = openLink(6);
        shadowOf(a).clickMenuItem(R.id.action_bookmark);
        View dialog = choices(a);
        assertFalse(dialog.findViewById(R.id.btn_release).isEnabled());
        dialog.findViewById(R.id.btn_wish).performClick();
        waitFor(() -> "「行きたい」に登録しました。".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(a).clickMenuItem(R.id.action_bookmark);
        assertFalse(choices(a).findViewById(R.id.btn_wish).isEnabled());

        // The cafe is kept in the history tab of the timeline, with its star.
        RootActivity root = launch();
        TabLayout tabs = root.findViewById(R.id.tabs);
        tabs.getTabAt(4).select();
        View history = root.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager()
                .getFragments().stream().filter(f -> f instanceof StoreHistoryFragment).findFirst().get().getView();
        waitFor(() -> row(history, "喫茶 マルメロ") != null);
        View star = row(history, "喫茶 マルメロ").findViewById(R.id.favorite_button);
        assertTrue(star.isActivated());
        star.performClick();
        choices(root).findViewById(R.id.btn_visited).performClick();
        waitFor(() -> "「行った」に登録しました。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void j33MyFavoritesFromTheDrawerHeaderAndFromMyProfile() {
        String me = newUser("j10-favs");
        favorite(me, 4, 1);
        favorite(me, 5, 1);
        RootActivity root = launch();
        View header = ((com.google.android.material.navigation.NavigationView) root.findViewById(R.id.navigation_view)).getHeaderView(0);
        waitFor(() -> "2".equals(((android.widget.TextView) header.findViewById(R.id.txt_wishcount)).getText().toString()));
        header.findViewById(R.id.layout_wish_count).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertEquals("お気に入り画面", root.getSupportActionBar().getTitle());
        View frame = root.findViewById(R.id.content_frame);
        waitFor(() -> row(frame, "港のカフェ") != null && row(frame, "古民家茶房 ゆるり") != null);
        row(frame, "港のカフェ").findViewById(R.id.img_favorites_star).performClick();
        choices(root).findViewById(R.id.btn_visited).performClick();
        waitFor(() -> row(frame, "港のカフェ") == null);
        assertEquals("「行った」に登録しました。", ShadowToast.getTextOfLatestToast());

        ((TabLayout) frame.findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor(() -> row(frame, "港のカフェ") != null);
        row(frame, "港のカフェ").performClick();
        waitFor(() -> texts(frame).contains("海の見えるテラスカフェ。家族連れにも。"));
        assertEquals("港のカフェ", root.getSupportActionBar().getTitle());
        shadowOf(root).clickMenuItem(R.id.action_bookmark);
        choices(root).findViewById(R.id.btn_release).performClick();
        waitFor(() -> "お気に入りから解除しました。".equals(ShadowToast.getTextOfLatestToast()));

        ProfileActivity profile = open(ProfileActivity.class, new Intent());
        profile.findViewById(R.id.btn_favorite_count).performClick();
        FavoriteActivity favorites = open(FavoriteActivity.class, next(profile));
        View list = favorites.findViewById(R.id.pager);
        waitFor(() -> row(list, "古民家茶房 ゆるり") != null);
        assertEquals(null, row(list, "港のカフェ"));
    }

    /** The favorite choice dialog shown by the screen. */
    static View choices(FragmentActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("selectStatus");
        return d.getDialog().getWindow().getDecorView();
    }

    static void favorite(String userId, int cafeId, int status) {
        post("/store/favorite", "userID", userId, "token", LoginStore.getLoginUser(RuntimeEnvironment.getApplication()).getAccessToken(),
                "cafeID", String.valueOf(cafeId), "status", String.valueOf(status));
    }
}
