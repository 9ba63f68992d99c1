/*
 * Drives the cafe-search screens end to end under Robolectric, starting each test from the search
 * screen opened through the home drawer and following the chain of started activities by hand.
 * next() takes the intent the current screen started, checks its target class and builds that
 * activity, so each hop has to happen in the order the app starts them. The tap and dialog helpers
 * idle the main looper after each click so posted work runs before the next assertion. Location
 * fixes, permission answers and activity results are fed in through Robolectric shadows. Map
 * markers are read from the GoogleMap handed back by the map fragment.
 */
package jp.co.zennoro.cafesnap;

import static jp.co.zennoro.cafesnap.SearchJobTest.dialogTexts;
import static jp.co.zennoro.cafesnap.SearchJobTest.enter;
import static jp.co.zennoro.cafesnap.SearchJobTest.fragment;
import static jp.co.zennoro.cafesnap.SearchJobTest.openSearchFromDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import jp.co.zennoro.cafesnap.activity.login.LoginActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchMenuActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchMenuCategoryActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchMenuGenreActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchOtherActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchRegionActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchResultActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchZoneActivity;
import jp.co.zennoro.cafesnap.activity.search.additional.AdditionalSearchActivity;
import jp.co.zennoro.cafesnap.activity.search.additional.AdditionalSearchMenuActivity;
import jp.co.zennoro.cafesnap.activity.search.additional.AdditionalSearchZoneActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.activity.store.register.RegisterNewCafeActivity;
import jp.co.zennoro.cafesnap.search.MapSearchResultFragment;
import jp.co.zennoro.cafesnap.search.SearchAreaListFragment;
import jp.co.zennoro.cafesnap.search.SearchMapFragment;
import jp.co.zennoro.cafesnap.search.SearchMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** J42-J46: searching cafes from the お店をさがす tab of SearchActivity (logged out). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SearchCafeJobTest extends AppTestBase {

    @Test
    public void j42SearchCafesByFreeWord() {
        FragmentActivity search = openSearchFromDrawer();
        AutoCompleteTextView word = fragment(search, SearchMenuFragment.class).getView().findViewById(R.id.search_word);
        word.setText("こーひー");
        // Suggestions arrive asynchronously, so wait until the field has an adapter before reading
        // its first item; the kana query is expected to suggest a cafe written in kanji.
        waitFor(() -> word.getAdapter() != null);
        assertEquals("珈琲 木漏れ日", word.getAdapter().getItem(0));

        enter(word, "珈琲");
        FragmentActivity result = next(search, SearchResultActivity.class);
        ListView list = result.findViewById(R.id.list_search_result);
        // Row 0 is the prompt to register a new cafe, so two children means exactly one matching
        // cafe is shown.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("[お探しのカフェが見つからない場合は、カフェを新規登録する, 珈琲 木漏れ日]", texts(list).subList(0, 2).toString());
        // While logged out, the favourite button on the cafe row only produces the login-required
        // toast.
        list.getChildAt(1).findViewById(R.id.button_favorite).performClick();
        assertEquals("ログインが必要です", ShadowToast.getTextOfLatestToast());
        // The cafe is at position 1, not 0, and opens its detail screen with cafe.id 1 in the
        // extras.
        tap(list, 1);
        Intent cafe = shadowOf(result).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), cafe.getComponent().getClassName());
        assertEquals(1, cafe.getIntExtra("cafe.id", 0));
        // The register prompt row, tapped while logged out, starts the login screen.
        list.getChildAt(0).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

        // An empty word must not start any result screen.
        enter(word, "");
        assertEquals(null, shadowOf(search).getNextStartedActivity());
        enter(word, "どこにもない店");
        FragmentActivity none = next(search, SearchResultActivity.class);
        // With no match, the result screen shows a dialog whose positive button finishes that
        // screen.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("[該当するカフェは見つかりませんでした, 条件を見直して再度検索してください。, はい]", dialogTexts().toString());
        clickPositive();
        assertTrue(none.isFinishing());
    }

    @Test
    public void j43SearchCafesNearMe() {
        FragmentActivity search = openSearchFromDrawer();
        // Without location permission, the card first shows an explanation dialog; its positive
        // button leads to a permission request, which allowLocation then answers.
        card(search, R.id.card_location_search).performClick();
        assertEquals("[位置情報の取得を許可すると、地図を使った現在地検索を行うことができます。, 設定する]", dialogTexts().toString());
        clickPositive();
        allowLocation(search, 35.6595, 139.7005); // 渋谷

        // The result screen starts asynchronously after the permission answer, so wait until an
        // intent is queued before building it.
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        FragmentActivity result = next(search, SearchResultActivity.class);
        Fragment mapResult = fragment(result, MapSearchResultFragment.class);
        GoogleMap map = map(mapResult);
        // Around the Shibuya fix two cafes come back, and the pager holds one page per marker.
        waitFor(() -> map.getMarkers().size() == 2);
        assertEquals("[珈琲 木漏れ日, カフェ ソラノイロ]", titles(map).toString());
        ViewPager pager = mapResult.getView().findViewById(R.id.pager_search_result);
        assertEquals(2, pager.getAdapter().getCount());

        // Simulates the user panning to a new centre; the refresh button then searches around it,
        // adding a third marker.
        map.moveCameraByUser(new CameraPosition(new LatLng(35.6806, 139.8009), 14f, 0f, 0f)); // 清澄白河
        mapResult.getView().findViewById(R.id.button_refresh).performClick();
        waitFor(() -> map.getMarkers().size() == 3);
        assertEquals("[珈琲 木漏れ日, カフェ ソラノイロ, ロースタリー 川べり]", titles(map).toString());
        // Clicking the marker at index 2 moves the pager to page 2, and its info window opens the
        // detail screen for cafe.id 3.
        map.clickMarker(map.getMarkers().get(2));
        assertEquals(2, pager.getCurrentItem());
        map.clickInfoWindow(map.getMarkers().get(2));
        assertEquals(3, shadowOf(result).getNextStartedActivity().getIntExtra("cafe.id", 0));
    }

    @Test
    public void j43GpsOff() {
        FragmentActivity search = openSearchFromDrawer();
        // Fine location is already granted and both GPS and network providers are switched off, so
        // tapping the card has to end in the GPS-disabled dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) search.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        card(search, R.id.card_location_search).performClick();
        waitFor(() -> dialogTexts().contains("GPS機能が無効です。"));
    }

    @Test
    public void j43CoarseLocationOnly() {
        FragmentActivity search = openSearchFromDrawer();
        card(search, R.id.card_location_search).performClick();
        clickPositive();
        // The last known fix is set on the network provider only, as for a user who allows just
        // approximate location.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(35.6595);
        here.setLongitude(139.7005);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) search.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // The answer is delivered by hand, and the results array assumes the request lists fine
        // location first and coarse second: the first is denied, the second granted.
        ShadowActivity.PermissionsRequest request = shadowOf(search).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION); // 「おおよその位置情報」
        search.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // After posted work runs, a result screen must still be started from the coarse fix alone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName(search, SearchResultActivity.class), shadowOf(search).getNextStartedActivity().getComponent());

        // a cancelled system dialog answers with no results
        fragment(search, SearchMenuFragment.class).onRequestPermissionsResult(33, request.requestedPermissions, new int[0]);
    }

    @Test
    public void j44SearchCafesByArea() {
        FragmentActivity search = openSearchFromDrawer();
        card(search, R.id.card_area_search).performClick();
        FragmentActivity regions = next(search, SearchRegionActivity.class);
        // The region list is a sticky-header list, so rows are counted and tapped on the plain
        // ListView it wraps.
        ListView regionList = ((StickyListHeadersListView) regions.findViewById(R.id.list_search_list)).getWrappedList();
        waitFor(() -> regionList.getChildCount() == 4);
        tap(regionList, 3); // 関東: 東京, 神奈川; 関西: 大阪, 京都 (no cafe)
        // For a region with no cafes a dialog appears; while logged out, its positive button shows
        // the login toast and starts the login screen.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("まだオススメのカフェがありません", dialogTexts().get(0));
        clickPositive();
        assertEquals("ログインが必要です", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(regions).getNextStartedActivity().getComponent().getClassName());
        // After logging in as user 2, the same tap and dialog lead to the cafe registration screen
        // instead.
        loginAs(2, "はなこ");
        tap(regionList, 3);
        // The earlier dialog is still ShadowDialog's latest, so a non-null check alone would pass
        // at once; wait until a showing dialog is found.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickPositive();
        assertEquals(RegisterNewCafeActivity.class.getName(), shadowOf(regions).getNextStartedActivity().getComponent().getClassName());

        // Row 0 opens the zones of that region; each zone row yields a name and a cafe count, the
        // first row covering the whole prefecture with the total 3.
        tap(regionList, 0);
        FragmentActivity zones = next(regions, SearchZoneActivity.class);
        ListView zoneList = zones.findViewById(R.id.list_search_list);
        waitFor(() -> zoneList.getAdapter() != null && zoneList.getAdapter().getCount() > 1);
        assertEquals("[東京全体, 3, 渋谷, 1, 下北沢, 1, 清澄白河, 1]", texts(zoneList).toString());
        tap(zoneList, 0);
        FragmentActivity result = next(zones, SearchResultActivity.class);
        TabLayout tabs = result.findViewById(R.id.tab_layout); // マップ, リスト
        GoogleMap map = map(fragment(result, SearchMapFragment.class));
        waitFor(() -> map.getMarkers().size() == 3);
        // The map tab has three markers; the list tab must then show the same cafe names in the
        // same order as the marker titles.
        tabs.getTabAt(1).select();
        ListView list = fragment(result, SearchAreaListFragment.class).getView().findViewById(R.id.list_view);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(titles(map).toString(), names(list, 0).toString());

        // Recreated (e.g. turned): a tap on the selected リスト tab scrolls its list to the top.
        FragmentActivity again = Robolectric.buildActivity(SearchResultActivity.class, result.getIntent()).setup().recreate().get();
        TabLayout againTabs = again.findViewById(R.id.tab_layout);
        // Selecting tab 1 twice makes the second call a reselect of the tab already selected, the
        // scroll-to-top path; the list must still fill with three rows.
        againTabs.getTabAt(1).select();
        againTabs.getTabAt(1).select();
        ListView againList = fragment(again, SearchAreaListFragment.class).getView().findViewById(R.id.list_view);
        waitFor(() -> againList.getChildCount() == 3);
    }

    @Test
    public void j45SearchCafesByMenu() {
        FragmentActivity search = openSearchFromDrawer();
        // Genre, category and menu lists are walked one screen at a time, each screen built from
        // the intent the previous one started.
        card(search, R.id.card_detailed_search).performClick();
        FragmentActivity genres = next(search, SearchMenuGenreActivity.class);
        ListView genreList = genres.findViewById(R.id.list_search_list);
        waitFor(() -> genreList.getChildCount() > 0);
        tap(genreList, 0); // コーヒーのジャンル
        FragmentActivity categories = next(genres, SearchMenuCategoryActivity.class);
        ListView categoryList = categories.findViewById(R.id.list_search_list);
        waitFor(() -> categoryList.getChildCount() > 0);
        tap(categoryList, 0); // ドリップコーヒー
        FragmentActivity menus = next(categories, SearchMenuActivity.class);
        ListView menuList = menus.findViewById(R.id.list_search_list);
        waitFor(() -> menuList.getAdapter() != null && menuList.getAdapter().getCount() > 1);
        // Menu rows pair a name with a count, and row 0 covers the whole category.
        assertEquals("[ドリップコーヒー全て, 3, ハンドドリップ, 3, 水出しコーヒー, 1]", texts(menuList).toString());
        tap(menuList, 0);
        FragmentActivity result = next(menus, SearchResultActivity.class);
        ListView list = result.findViewById(R.id.list_search_result);
        // Four children are the register prompt plus three cafes; names after the prompt are
        // compared as a sorted set because their order is not asserted.
        waitFor(() -> list.getChildCount() == 4);
        assertEquals("[ロースタリー 川べり, 喫茶 マルメロ, 珈琲 木漏れ日]", new TreeSet<>(names(list, 1)).toString());
    }

    @Test
    public void j45SearchCafesByFeatures() {
        FragmentActivity search = openSearchFromDrawer();
        card(search, R.id.card_basic_search).performClick();
        FragmentActivity other = next(search, SearchOtherActivity.class);
        View button = other.findViewById(R.id.btn_search_action);
        // Searching with nothing selected shows only a toast.
        button.performClick();
        assertEquals("検索条件が未選択です", ShadowToast.getTextOfLatestToast());

        ListView tags = other.findViewById(R.id.list_select_tags);
        // Six taps exceed the limit of five conditions, so the sixth is refused with a toast.
        for (int i = 0; i < 6; i++) {
            tap(tags, i);
        }
        assertEquals("検索条件が多すぎます。選択できる条件は5つまでです。", ShadowToast.getTextOfLatestToast());
        shadowOf(other).clickMenuItem(R.id.action_clear_condition);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame redraws the rows
        tap(tags, 0); // ゆったりできる
        GridView equipment = other.findViewById(R.id.grid_store_equipments);
        // Selecting the first equipment cell adds a second condition alongside the tag.
        equipment.performItemClick(equipment.getChildAt(0), 0, 0); // Wi-Fi
        button.performClick();
        ListView list = next(other, SearchResultActivity.class).findViewById(R.id.list_search_result);
        waitFor(() -> list.getChildCount() == 2);
        // Only one cafe matches both the tag and the equipment.
        assertEquals("[珈琲 木漏れ日]", names(list, 1).toString());
    }

    @Test
    public void j46NarrowDownResults() {
        FragmentActivity search = openSearchFromDrawer();
        card(search, R.id.card_basic_search).performClick();
        FragmentActivity other = next(search, SearchOtherActivity.class);
        tap(other.findViewById(R.id.list_select_tags), 0); // ゆったりできる
        other.findViewById(R.id.btn_search_action).performClick();
        // Peeking leaves the intent queued for next() while keeping a copy to build a second
        // result screen at the end.
        Intent resultIntent = shadowOf(other).peekNextStartedActivity();
        FragmentActivity result = next(other, SearchResultActivity.class);
        ListView list = result.findViewById(R.id.list_search_result);
        waitFor(() -> list.getChildCount() == 4);
        // The filter tooltip appears on the first result screen.
        assertTrue(tooltipShown(result)); // first use

        narrow(result, R.id.btn_filter_menu, 0, 0, 1); // コーヒーのジャンル > ドリップコーヒー > ハンドドリップ
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("[ロースタリー 川べり, 珈琲 木漏れ日]", new TreeSet<>(names(list, 1)).toString());

        narrow(result, R.id.btn_filter_area, 1, 2); // 関東 > 神奈川 > 鎌倉
        // A zone with no matching cafe shows a toast and leaves only the prompt row in the list.
        waitFor(() -> "検索条件にマッチするカフェは見つかりませんでした".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getChildCount());

        // A second result screen built from the same intent must no longer show the tooltip.
        assertFalse(tooltipShown(Robolectric.buildActivity(SearchResultActivity.class, resultIntent).setup().get()));
    }

    /** しぼりこみ: opens the filter screens, taps the given rows one list after another, hands the results back. */
    private static void narrow(FragmentActivity result, int filter, int... rows) {
        // Every screen is built by hand from the intent started for a result, and the results are
        // passed back in reverse: the filter screen's result to the additional screen, then the
        // additional screen's result to the result screen.
        shadowOf(result).clickMenuItem(R.id.action_filter_condition);
        Intent additionalIntent = shadowOf(result).getNextStartedActivityForResult().intent;
        FragmentActivity additional = Robolectric.buildActivity(AdditionalSearchActivity.class, additionalIntent).setup().get();
        additional.findViewById(filter).performClick();
        Intent filterIntent = shadowOf(additional).getNextStartedActivityForResult().intent;
        // The menu filter button opens the menu screen; any other id is treated as the zone
        // filter.
        Class<? extends FragmentActivity> type = filter == R.id.btn_filter_menu
                ? AdditionalSearchMenuActivity.class : AdditionalSearchZoneActivity.class;
        FragmentActivity filterScreen = Robolectric.buildActivity(type, filterIntent).setup().get();
        View container = filterScreen.findViewById(R.id.container);
        for (int row : rows) {
            // Each tap loads the next list into the same container, so wait until the newly shown
            // list has more rows than the index about to be tapped.
            waitFor(() -> listIn(container) != null && listIn(container).getChildCount() > row);
            tap(listIn(container), row);
        }
        // Tapping the last level must finish the filter screen, leaving a result intent to
        // forward.
        assertTrue(filterScreen.isFinishing());
        shadowOf(additional).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filterScreen).getResultIntent());
        // Receiving the filter result must also finish the additional screen with its own result.
        assertTrue(additional.isFinishing());
        shadowOf(result).receiveResult(additionalIntent, Activity.RESULT_OK, shadowOf(additional).getResultIntent());
    }

    private static ListView listIn(View container) {
        // The list can be a sticky-header list or a plain ListView; the plain one is returned so
        // taps hit real rows, and null comes back while no list is inflated, since a null view
        // fails instanceof and casts to null.
        View v = container.findViewById(R.id.list_search_list);
        return v instanceof StickyListHeadersListView ? ((StickyListHeadersListView) v).getWrappedList() : (ListView) v;
    }

    /** The しぼりこみ tooltip is on top of the window and points at the item in the action bar. */
    private static boolean tooltipShown(FragmentActivity activity) {
        // Only the topmost child of the decor view is checked, and both showcase coordinates must
        // be non-negative.
        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        View top = window.getChildAt(window.getChildCount() - 1);
        return top instanceof ShowcaseView && ((ShowcaseView) top).isShowing()
                && ((ShowcaseView) top).getShowcaseX() >= 0 && ((ShowcaseView) top).getShowcaseY() >= 0;
    }

    /**
     * Search cards live inside the SearchMenuFragment page, not in the activity's own layout.
     */
    private static View card(FragmentActivity search, int id) {
        return fragment(search, SearchMenuFragment.class).getView().findViewById(id);
    }

    /** Builds the screen the activity started (the host's part). */
    private static FragmentActivity next(FragmentActivity from, Class<? extends FragmentActivity> type) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // built only once, and the class check fails the test if the app started something else.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void tap(ListView list, int position) {
        // Child indexes count from the first visible row, so the position is shifted: position 3
        // with first visible 1 uses child 2. Idling afterwards runs the work the click posted.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the most recent dialog, which must be an AppCompat
     * AlertDialog, then runs the posted work.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's position, and "allow" in the system permission dialog (the host's part). */
    private static void allowLocation(FragmentActivity activity, double lat, double lng) {
        // Sets a GPS fix first, so it is in place when the granted answer below lets the app read
        // the location.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        // The answer goes to the activity with the request's own code and permissions, so a
        // request must already have been made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap map(Fragment host) {
        // getMapAsync delivers the map through a callback; the one-element array carries it out of
        // the lambda, and idling lets the callback run before the read, otherwise null would come
        // back.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) host.getChildFragmentManager().findFragmentById(R.id.map_search_result)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static List<String> titles(GoogleMap map) {
        // Titles are returned in the map's marker order.
        return map.getMarkers().stream().map(Marker::getTitle).collect(Collectors.toList());
    }

    /** Cafe names of the shown rows from the given one. */
    private static List<String> names(ListView list, int from) {
        List<String> out = new ArrayList<>();
        // Only laid-out child rows are counted, and each of them must contain txt_cafe_name, so
        // from has to skip the prompt row.
        for (int i = from; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_cafe_name)).getText().toString());
        }
        return out;
    }
}
