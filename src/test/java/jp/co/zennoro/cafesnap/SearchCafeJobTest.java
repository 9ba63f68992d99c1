package jp.co.zennoro.cafesnap;

import static jp.co.zennoro.cafesnap.SearchJobTest.dialogTexts;
import static jp.co.zennoro.cafesnap.SearchJobTest.enter;
import static jp.co.zennoro.cafesnap.SearchJobTest.fragment;
import static jp.co.zennoro.cafesnap.SearchJobTest.openSearchFromDrawer;
import static jp.co.zennoro.cafesnap.SearchJobTest.signInFresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.content.Intent;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.zennoro.cafesnap.activity.search.SearchResultActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.activity.store.register.RegisterNewCafeActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchMenuActivity;
import jp.co.zennoro.cafesnap.activity.search.additional.AdditionalSearchActivity;
import jp.co.zennoro.cafesnap.activity.search.additional.AdditionalSearchMenuActivity;
import jp.co.zennoro.cafesnap.activity.search.additional.AdditionalSearchZoneActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchMenuCategoryActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchMenuGenreActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchOtherActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchRegionActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchZoneActivity;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;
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

    @Test
    public void j43SearchCafesNearMe() {
        FragmentActivity search = openSearchFromDrawer();
        setLocation(35.6595, 139.7005); // 渋谷
        fragment(search, SearchMenuFragment.class).getView().findViewById(R.id.card_location_search).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("[位置情報の取得を許可すると、地図を使った現在地検索を行うことができます。, 設定する]", dialogTexts().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerLocationPermission(search, PackageManager.PERMISSION_GRANTED);

        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        FragmentActivity result = start(search);
        Fragment mapResult = fragment(result, MapSearchResultFragment.class);
        GoogleMap map = map(mapResult);
        waitFor(() -> map.getMarkers().size() == 2);
        assertEquals("[珈琲 木漏れ日, カフェ ソラノイロ]", titles(map).toString());
        ViewPager pager = mapResult.getView().findViewById(R.id.pager_search_result);
        assertEquals(2, pager.getAdapter().getCount());

        map.moveCameraByUser(new CameraPosition(new LatLng(35.6806, 139.8009), 14f, 0f, 0f)); // 清澄白河
        mapResult.getView().findViewById(R.id.button_refresh).performClick();
        waitFor(() -> map.getMarkers().size() == 3);
        assertEquals("[珈琲 木漏れ日, カフェ ソラノイロ, ロースタリー 川べり]", titles(map).toString());
        Marker third = map.getMarkers().get(2);
        map.clickMarker(third);
        assertEquals(2, pager.getCurrentItem());
        map.clickInfoWindow(third);
        Intent cafe = shadowOf(result).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), cafe.getComponent().getClassName());
        assertEquals(3, cafe.getIntExtra("cafe.id", 0));
    }

    @Test
    public void j43LocationRules() {
        FragmentActivity search = openSearchFromDrawer();
        View card = fragment(search, SearchMenuFragment.class).getView().findViewById(R.id.card_location_search);
        card.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerLocationPermission(search, PackageManager.PERMISSION_DENIED);
        assertEquals("[位置情報の取得を許可すると、地図を使った現在地検索を行うことができます。\n現在地検索行う場合は、端末の設定より位置情報の取得を許可してください。, 許可しない, 端末の設定を開く]",
                dialogTexts().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) search.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        card.performClick();
        waitFor(() -> dialogTexts().contains("GPS機能が無効です。"));
    }

    @Test
    public void j44SearchCafesByArea() {
        FragmentActivity search = openSearchFromDrawer();
        fragment(search, SearchMenuFragment.class).getView().findViewById(R.id.card_area_search).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        FragmentActivity regions = Robolectric.buildActivity(SearchRegionActivity.class, intent).setup().get();
        ListView regionList = ((StickyListHeadersListView) regions.findViewById(R.id.list_search_list)).getWrappedList();
        waitFor(() -> texts(regionList).contains("京都"));
        tap(regionList, 3); // 関東: 東京, 神奈川; 関西: 大阪, 京都
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("[まだオススメのカフェがありません, あなたが最初にこのエリアのカフェを登録してみませんか？, 閉じる, 登録する]",
                dialogTexts().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RegisterNewCafeActivity.class.getName(), shadowOf(regions).getNextStartedActivity().getComponent().getClassName());

        tap(regionList, 0);
        intent = shadowOf(regions).getNextStartedActivity();
        FragmentActivity zones = Robolectric.buildActivity(SearchZoneActivity.class, intent).setup().get();
        ListView zoneList = zones.findViewById(R.id.list_search_list);
        waitFor(() -> zoneList.getAdapter().getCount() > 1);
        assertEquals("[東京全体, 3, 渋谷, 1, 下北沢, 1, 清澄白河, 1]", texts(zoneList).toString());
        tap(zoneList, 2);
        SearchCondition one = (SearchCondition) shadowOf(zones).getNextStartedActivity().getSerializableExtra("search.condition");
        assertEquals("[2]", one.getCategoryIds().toString());
        tap(zoneList, 0);
        FragmentActivity result = start(zones);
        TabLayout tabs = result.findViewById(R.id.tab_layout);
        assertEquals("マップ", tabs.getTabAt(0).getText().toString());
        GoogleMap map = map(fragment(result, SearchMapFragment.class));
        waitFor(() -> map.getMarkers().size() == 3);
        tabs.getTabAt(1).select();
        ListView list = fragment(result, SearchAreaListFragment.class).getView().findViewById(R.id.list_view);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(titles(map).toString(), names(list, 0).toString());
    }

    @Test
    public void j45SearchCafesByMenu() {
        FragmentActivity search = openSearchFromDrawer();
        fragment(search, SearchMenuFragment.class).getView().findViewById(R.id.card_detailed_search).performClick();
        FragmentActivity genres = next(search, SearchMenuGenreActivity.class);
        ListView genreList = genres.findViewById(R.id.list_search_list);
        waitFor(() -> genreList.getAdapter() != null);
        assertEquals("コーヒーのジャンル", texts(genreList).get(0));
        tap(genreList, 0);
        FragmentActivity categories = next(genres, SearchMenuCategoryActivity.class);
        ListView categoryList = categories.findViewById(R.id.list_search_list);
        waitFor(() -> categoryList.getAdapter() != null);
        assertEquals("[ドリップコーヒー, 3, エスプレッソ, 3]", texts(categoryList).toString());
        tap(categoryList, 0);
        FragmentActivity menus = next(categories, SearchMenuActivity.class);
        ListView menuList = menus.findViewById(R.id.list_search_list);
        waitFor(() -> menuList.getAdapter().getCount() > 1);
        assertEquals("[ドリップコーヒー全て, 3, ハンドドリップ, 3, 水出しコーヒー, 1]", texts(menuList).toString());
        tap(menuList, 2);
        FragmentActivity result = start(menus);
        ListView list = result.findViewById(R.id.list_search_result);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("[ロースタリー 川べり]", names(list, 1).toString());

        tap(menuList, 0);
        FragmentActivity all = start(menus);
        ListView allList = all.findViewById(R.id.list_search_result);
        waitFor(() -> allList.getChildCount() == 4);
        assertEquals("[ロースタリー 川べり, 喫茶 マルメロ, 珈琲 木漏れ日]", sorted(names(allList, 1)).toString());
    }

    @Test
    public void j45SearchCafesByFeatures() {
        FragmentActivity search = openSearchFromDrawer();
        fragment(search, SearchMenuFragment.class).getView().findViewById(R.id.card_basic_search).performClick();
        FragmentActivity other = next(search, SearchOtherActivity.class);
        View button = other.findViewById(R.id.btn_search_action);
        button.performClick();
        assertEquals("検索条件が未選択です", ShadowToast.getTextOfLatestToast());

        ListView tags = other.findViewById(R.id.list_select_tags);
        for (int i = 0; i < 6; i++) {
            tap(tags, i);
        }
        assertEquals("検索条件が多すぎます。選択できる条件は5つまでです。", ShadowToast.getTextOfLatestToast());
        shadowOf(other).clickMenuItem(R.id.action_clear_condition);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame redraws the rows
        tap(tags, 0); // ゆったりできる
        GridView equipment = other.findViewById(R.id.grid_store_equipments);
        equipment.performItemClick(equipment.getChildAt(0), 0, 0); // Wi-Fi
        button.performClick();
        FragmentActivity result = start(other);
        ListView list = result.findViewById(R.id.list_search_result);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("[珈琲 木漏れ日]", names(list, 1).toString());
    }

    @Test
    public void j46NarrowDownResults() {
        FragmentActivity search = openSearchFromDrawer();
        fragment(search, SearchMenuFragment.class).getView().findViewById(R.id.card_basic_search).performClick();
        FragmentActivity other = next(search, SearchOtherActivity.class);
        tap(other.findViewById(R.id.list_select_tags), 0); // ゆったりできる
        other.findViewById(R.id.btn_search_action).performClick();
        Intent resultIntent = shadowOf(other).getNextStartedActivity();
        FragmentActivity result = Robolectric.buildActivity(SearchResultActivity.class, resultIntent).setup().get();
        ListView list = result.findViewById(R.id.list_search_result);
        waitFor(() -> list.getChildCount() == 4);
        assertTrue(tooltipShown(result)); // first use


        narrow(result, R.id.btn_filter_menu, 0, 0, 1); // コーヒーのジャンル > ドリップコーヒー > ハンドドリップ
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("[ロースタリー 川べり, 珈琲 木漏れ日]", sorted(names(list, 1)).toString());

        narrow(result, R.id.btn_filter_area, 1, 2); // 関東 > 神奈川 > 鎌倉
        waitFor(() -> "検索条件にマッチするカフェは見つかりませんでした".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getChildCount());

        FragmentActivity again = Robolectric.buildActivity(SearchResultActivity.class, resultIntent).setup().get();
        assertFalse(tooltipShown(again));
    }

    /** Builds the screen the activity started (the host's part). */
    private static FragmentActivity start(FragmentActivity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }

    private static FragmentActivity next(FragmentActivity from, Class<? extends FragmentActivity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    private static void setLocation(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The system permission dialog's answer (the host's part). */
    private static void answerLocationPermission(FragmentActivity activity, int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap map(Fragment host) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) host.getChildFragmentManager().findFragmentById(R.id.map_search_result)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static List<String> titles(GoogleMap map) {
        List<String> out = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            out.add(marker.getTitle());
        }
        return out;
    }

    /** Cafe names of the shown rows from the given one. */
    private static List<String> names(ListView list, int from) {
        List<String> out = new ArrayList<>();
        for (int i = from; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_cafe_name)).getText().toString());
        }
        return out;
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    /** しぼりこみ: opens the filter screen, picks a filter and taps the rows given, one list after another. */
    private static void narrow(FragmentActivity result, int filter, int... rows) {
        shadowOf(result).clickMenuItem(R.id.action_filter_condition);
        Intent additionalIntent = shadowOf(result).getNextStartedActivityForResult().intent;
        FragmentActivity additional = Robolectric.buildActivity(AdditionalSearchActivity.class, additionalIntent).setup().get();
        additional.findViewById(filter).performClick();
        ShadowActivity.IntentForResult filterIntent = shadowOf(additional).getNextStartedActivityForResult();
        Class<? extends FragmentActivity> type = filter == R.id.btn_filter_menu
                ? AdditionalSearchMenuActivity.class : AdditionalSearchZoneActivity.class;
        assertEquals(type.getName(), filterIntent.intent.getComponent().getClassName());
        FragmentActivity filterScreen = Robolectric.buildActivity(type, filterIntent.intent).setup().get();
        for (int row : rows) {
            View container = filterScreen.findViewById(R.id.container);
            waitFor(() -> {
                ListView list = listIn(container);
                return list != null && list.getAdapter() != null && list.getChildCount() > row;
            });
            tap(listIn(container), row);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(filterScreen.isFinishing());
        shadowOf(additional).receiveResult(filterIntent.intent, Activity.RESULT_OK, shadowOf(filterScreen).getResultIntent());
        assertTrue(additional.isFinishing());
        shadowOf(result).receiveResult(additionalIntent, Activity.RESULT_OK, shadowOf(additional).getResultIntent());
    }

    private static boolean tooltipShown(FragmentActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView && ((ShowcaseView) content.getChildAt(i)).isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static ListView listIn(View container) {
        View v = container.findViewById(R.id.list_search_list);
        return v instanceof StickyListHeadersListView ? ((StickyListHeadersListView) v).getWrappedList() : (ListView) v;
    }
}
