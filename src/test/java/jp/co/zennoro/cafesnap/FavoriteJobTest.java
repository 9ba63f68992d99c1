/*
 * Checks the favorite statuses of cafes under Robolectric: setting a status from the cafe page
 * toolbar and from history and favorites rows, keeping it across a recreate, and the favorites
 * lists and maps, including their empty and GPS-off states. Most setup goes through favorite,
 * which posts a status over the API with the stored login's token, and the outcome is read back
 * from the screens. Several helpers come from CafeJobTest by static import. The status choice
 * dialog is the DialogFragment tagged 'selectStatus', which choices reads after an idle.
 */
package jp.co.zennoro.cafesnap;

import static jp.co.zennoro.cafesnap.CafeJobTest.dialogTexts;
import static jp.co.zennoro.cafesnap.CafeJobTest.drawer;
import static jp.co.zennoro.cafesnap.CafeJobTest.next;
import static jp.co.zennoro.cafesnap.CafeJobTest.open;
import static jp.co.zennoro.cafesnap.CafeJobTest.openLink;
import static jp.co.zennoro.cafesnap.CafeJobTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import jp.co.zennoro.cafesnap.activity.FavoriteActivity;
import jp.co.zennoro.cafesnap.activity.FavoriteMapActivity;
import jp.co.zennoro.cafesnap.activity.RegisteredStoreListActivity;
import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.activity.store.register.RegisterNewCafeActivity;
import jp.co.zennoro.cafesnap.fragment2.StoreHistoryFragment;
import jp.co.zennoro.cafesnap.util.LoginStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** J29 set a cafe's favorite status, J33 my favorites, J34 the favorites map (and the empty lists of J33/J38). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class FavoriteJobTest extends AppTestBase {

    @Test
    public void j29StarOnACafeOpenedFromItsLinkAndOnItsHistoryRow() {
        signInNewUser("j10-star");
        StoreDetailActivity a = openLink(6);
        shadowOf(a).clickMenuItem(R.id.action_bookmark);
        // A cafe with no status yet offers no release choice.
        View dialog = choices(a);
        assertFalse(dialog.findViewById(R.id.btn_release).isEnabled());
        dialog.findViewById(R.id.btn_wish).performClick();
        // The confirmation arrives as a toast once the reply comes back, so the test polls for it.
        waitFor(() -> "「行きたい」に登録しました。".equals(ShadowToast.getTextOfLatestToast()));
        TextView starItem = a.findViewById(R.id.action_bookmark); // the toolbar star's icon shows the new status
        // The toolbar star's drawable must be in the activated state after the change.
        assertTrue(android.util.StateSet.stateSetMatches(new int[] {android.R.attr.state_activated}, starItem.getCompoundDrawables()[0].getState()));
        shadowOf(a).clickMenuItem(R.id.action_bookmark);
        // Reopening the dialog disables the status the cafe already has.
        assertFalse(choices(a).findViewById(R.id.btn_wish).isEnabled());

        // The cafe is kept in the history tab of the timeline, with its star.
        RootActivity root = launch();
        ((TabLayout) root.findViewById(R.id.tabs)).getTabAt(4).select();
        // The history list lives in a StoreHistoryFragment among the child fragments of the
        // fragment in the content frame.
        View history = root.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager()
                .getFragments().stream().filter(f -> f instanceof StoreHistoryFragment).findFirst().get().getView();
        waitFor(() -> row(history, "喫茶 マルメロ") != null);
        View star = row(history, "喫茶 マルメロ").findViewById(R.id.favorite_button);
        // The row's star is activated because of the wish status set above.
        assertTrue(star.isActivated());
        star.performClick();
        choices(root).findViewById(R.id.btn_visited).performClick();
        waitFor(() -> "「行った」に登録しました。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cafePageKeepsItsStatusAndShareTextWhenTurned() throws Exception {
        signInNewUser("j10-turn");
        // One activity registered for text/plain ACTION_SEND gives the share action a target, so
        // the test can read the intent it starts.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Share");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);
        ActivityController<StoreDetailActivity> page = Robolectric.buildActivity(StoreDetailActivity.class, CafeJobTest.cafeIntent(8)).setup();
        waitFor(() -> page.get().findViewById(R.id.txt_store_name) != null);
        // The share text is the cafe name, a newline and the web address ending in /c/ plus the
        // cafe id.
        visitedThenTurned(page, "くるみ珈琲\n" + API.webBaseUrl() + "/c/8");

        // The same page shown inside the latest cafes list.
        ActivityController<RegisteredStoreListActivity> latest = Robolectric.buildActivity(RegisteredStoreListActivity.class, new Intent()).setup();
        View frame = latest.get().findViewById(R.id.content_frame);
        waitFor(() -> row(frame, "港のカフェ") != null);
        ListView list = frame.findViewById(R.id.list_view);
        // Tapping a row shows that cafe's page inside the same content frame; its description
        // appearing marks it as loaded.
        list.performItemClick(row(frame, "港のカフェ"), list.getPositionForView(row(frame, "港のカフェ")), 0);
        waitFor(() -> texts(frame).contains("海の見えるテラスカフェ。家族連れにも。"));
        visitedThenTurned(latest, "港のカフェ\n" + API.webBaseUrl() + "/c/4");
    }

    /** Sets 行った with the star, turns the device, then checks the star, the status dialog and the share text. */
    private static void visitedThenTurned(ActivityController<? extends FragmentActivity> page, String shareText) {
        // Clearing the toasts keeps the wait from matching a toast left by an earlier call.
        ShadowToast.reset();
        shadowOf(page.get()).clickMenuItem(R.id.action_bookmark);
        choices(page.get()).findViewById(R.id.btn_visited).performClick();
        waitFor(() -> "「行った」に登録しました。".equals(ShadowToast.getTextOfLatestToast()));
        // recreate destroys and rebuilds the activity as on a configuration change, and the checks
        // after it run against the new instance.
        FragmentActivity a = page.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView starItem = a.findViewById(R.id.action_bookmark);
        assertTrue(android.util.StateSet.stateSetMatches(new int[] {android.R.attr.state_activated}, starItem.getCompoundDrawables()[0].getState()));
        shadowOf(a).clickMenuItem(R.id.action_bookmark);
        // The restored status must still be disabled in the dialog.
        assertFalse(choices(a).findViewById(R.id.btn_visited).isEnabled());
        shadowOf(a).clickMenuItem(R.id.action_share);
        // The started intent is a chooser that carries the share intent in EXTRA_INTENT.
        assertEquals(shareText, ((Intent) next(a).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void j33MyFavoritesFromTheDrawerHeaderAndFromMyProfile() {
        String me = signInNewUser("j10-favs").getUserId();
        // Two cafes with status 1 make the wish count in the drawer header read 2.
        favorite(me, 4, 1);
        favorite(me, 5, 1);
        RootActivity root = launch();
        View header = ((NavigationView) root.findViewById(R.id.navigation_view)).getHeaderView(0);
        waitFor(() -> "2".equals(((TextView) header.findViewById(R.id.txt_wishcount)).getText().toString()));
        header.findViewById(R.id.layout_wish_count).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("お気に入り画面", root.getSupportActionBar().getTitle());
        View frame = root.findViewById(R.id.content_frame);
        waitFor(() -> row(frame, "港のカフェ") != null && row(frame, "古民家茶房 ゆるり") != null);
        row(frame, "港のカフェ").findViewById(R.id.img_favorites_star).performClick();
        choices(root).findViewById(R.id.btn_visited).performClick();
        // Moving 港のカフェ to visited drops it from the first tab.
        waitFor(() -> row(frame, "港のカフェ") == null);
        assertEquals("「行った」に登録しました。", ShadowToast.getTextOfLatestToast());

        ((TabLayout) frame.findViewById(R.id.tabs)).getTabAt(1).select();
        // The cafe shows up on the second tab, whose row opens its page inside the frame.
        waitFor(() -> row(frame, "港のカフェ") != null);
        row(frame, "港のカフェ").performClick();
        waitFor(() -> texts(frame).contains("海の見えるテラスカフェ。家族連れにも。"));
        assertEquals("港のカフェ", root.getSupportActionBar().getTitle());
        shadowOf(root).clickMenuItem(R.id.action_bookmark);
        // The release choice clears the status, so the profile route below must no longer list the
        // cafe.
        choices(root).findViewById(R.id.btn_release).performClick();
        waitFor(() -> "お気に入りから解除しました。".equals(ShadowToast.getTextOfLatestToast()));

        ProfileActivity profile = open(ProfileActivity.class, new Intent());
        profile.findViewById(R.id.btn_favorite_count).performClick();
        FavoriteActivity favorites = open(FavoriteActivity.class, next(profile));
        View list = favorites.findViewById(R.id.pager);
        waitFor(() -> row(list, "古民家茶房 ゆるり") != null);
        assertNull(row(list, "港のカフェ"));
    }

    @Test
    public void j34FavoritesMapFromTheDrawerAndFromTheFavoritesMenu() {
        String me = signInNewUser("j10-map").getUserId();
        favorite(me, 4, 1);
        favorite(me, 5, 1);
        // Cafe 6 gets status 2, so the first tab's map shows only the two status-1 cafes and the
        // second tab only 喫茶 マルメロ.
        favorite(me, 6, 2);
        // GPS on, with a known fix, so the map opens without the GPS-off dialog.
        here(true);
        RootActivity root = drawer(R.id.drawer_map);
        assertEquals("お気に入りマップ", root.getSupportActionBar().getTitle());
        GoogleMap map = map(root.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        waitFor(() -> map.getMarkers().size() == 2);
        assertEquals("港のカフェ", map.getMarkers().get(0).getTitle());
        View pager = root.findViewById(R.id.pager_favorite_cafes);
        map.clickMarker(map.getMarkers().get(1));
        // Clicking the second marker moves the cafe pager to item 1.
        assertEquals(1, ((ViewPager) pager).getCurrentItem());
        row(pager, "古民家茶房 ゆるり").performClick();
        // Tapping the card starts the cafe page for id 5.
        assertEquals(5, next(root).getIntExtra("cafe.id", 0));
        ((TabLayout) root.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitFor(() -> map.getMarkers().size() == 1 && "喫茶 マルメロ".equals(map.getMarkers().get(0).getTitle()));

        FavoriteActivity favorites = open(FavoriteActivity.class, new Intent());
        shadowOf(favorites).clickMenuItem(10000);
        FavoriteMapActivity other = open(FavoriteMapActivity.class, next(favorites));
        GoogleMap second = map(other.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // The map opened from the favorites screen shows the same two markers.
        waitFor(() -> second.getMarkers().size() == 2);
    }

    @Test
    public void emptyListsAndMapWithoutGps() {
        String me = signInNewUser("j10-none").getUserId();
        ActivityController<FavoriteActivity> screen = Robolectric.buildActivity(FavoriteActivity.class, new Intent()).setup();
        FavoriteActivity favorites = screen.get();
        // A user with no favorites sees the empty layout.
        waitFor(() -> favorites.findViewById(R.id.layout_empty).isShown());
        favorite(me, 4, 1); // added elsewhere, seen on coming back to the screen
        // Pausing and resuming makes the screen show the favorite posted through the API in the
        // meantime.
        screen.pause().resume();
        waitFor(() -> row(favorites.findViewById(R.id.pager), "港のカフェ") != null);
        RootActivity root = drawer(R.id.drawer_requestedcafe);
        View frame = root.findViewById(R.id.content_frame);
        waitFor(() -> texts(frame).contains("登録済みのカフェはありません"));
        frame.findViewById(R.id.btn_request_cafe).performClick();
        // The empty registered-cafe list offers a button that starts the new cafe registration.
        assertEquals(RegisterNewCafeActivity.class.getName(), next(root).getComponent().getClassName());
        // With both providers off, opening the map must bring up the GPS-disabled dialog.
        here(false);
        drawer(R.id.drawer_map);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogTexts().contains("GPS機能が無効です。"));
    }

    /** The device: location permissions granted, a fix in Yokohama, GPS and network on or off. */
    static void here(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted so the location code reaches the provider checks; the fix is
        // set whether the providers are on or off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.45);
        fix.setLongitude(139.63);
        ShadowLocationManager device = shadowOf(app.getSystemService(LocationManager.class));
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    static GoogleMap map(Fragment host) {
        GoogleMap[] out = new GoogleMap[1];
        ((SupportMapFragment) host.getChildFragmentManager().findFragmentById(R.id.map_favorite_cafes)).getMapAsync(m -> out[0] = m);
        // One idle drains the main looper so the getMapAsync callback is expected to have run when
        // the array is read.
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    /** The favorite choice dialog shown by the screen. */
    static View choices(FragmentActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        // If no dialog has that tag, d is null and the call below fails.
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("selectStatus");
        return d.getDialog().getWindow().getDecorView();
    }

    static void favorite(String userId, int cafeId, int status) {
        // The token is read from the stored login, so a user must be signed in; the user id is
        // passed separately.
        api("/store/favorite", "userID", userId, "token", LoginStore.getLoginUser(RuntimeEnvironment.getApplication()).getAccessToken(),
                "cafeID", String.valueOf(cafeId), "status", String.valueOf(status));
    }
}
