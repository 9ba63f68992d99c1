/*
 * Shows the results of a cafe search both as map markers and as swipeable cards in a ViewPager,
 * and keeps a card and its marker pointing to the same cafe. Pages of results come from
 * StoreSearchRequest on the shared Volley queue. Each successful page merges its cafes into
 * stores, adds any missing markers and advances pageNumber; swiping to the last card asks for the
 * next page. The map arrives asynchronously, so results loaded before onMapReady are drawn there,
 * and addMarkers does nothing until then. A new condition, or the refresh button, starts loading
 * again from page 1.
 */
package jp.co.zennoro.cafesnap.search;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.api.TopicPage;
import jp.co.zennoro.cafesnap.api.model.CafeSummary;
import jp.co.zennoro.cafesnap.request.StoreSearchRequest;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.adapter.CafeItemPagerAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * The fragment is its own listener for the map, pager, button and condition callbacks, so every
 * callback works on the fields below.
 */
public class SearchMapFragment extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        View.OnClickListener,
        ViewPager.OnPageChangeListener,
        SearchResultTabFragment.OnConditionChangedListener {

    private ViewPager viewPager;
    private CafeItemPagerAdapter pagerAdapter;
    private GoogleMap map;
    /**
     * The card list. The first-page branch replaces it with the response list and hands that list
     * to the adapter; later pages append to it. Its indexes are the pager positions.
     */
    private List<CafeSummary> stores = new ArrayList<CafeSummary>();
    /**
     * Ids already shown, used to drop cafes that come back again from later pages or from a
     * refresh.
     */
    private List<Integer> storeIds = new ArrayList<Integer>();
    /**
     * Markers in the order they were added, which follows the order of stores, so onPageSelected
     * can use a card position as a marker index.
     */
    private List<Marker> markers = new ArrayList<Marker>();
    /**
     * Keyed by Marker.getId(). Tap handlers use it to find the cafe, and addMarkers uses
     * containsValue to tell which stores already have a marker.
     */
    private Map<String, CafeSummary> storesByMarkerId = new HashMap<String, CafeSummary>();
    private SearchCondition searchCondition;
    /**
     * Total reported by the first page; paging stops once stores.size() reaches it.
     */
    private int totalCount;
    /**
     * Next page to request. It is incremented only on success, so a failed page is asked for
     * again.
     */
    private int pageNumber = 1;
    /**
     * True while a request is outstanding, so swiping to the last card twice does not send the
     * same page twice.
     */
    private boolean loading = false;
    /**
     * Stays 0 until the refresh button sets it to 1; after that, camera fitting on page 1 and
     * paging are both skipped.
     */
    private int refreshed = 0;
    /**
     * Stays empty when nobody is logged in; it is sent with every search request.
     */
    private String loginUserId = "";

    /**
     * Creates markers only for cafes without one, so earlier markers stay. When the map is not
     * ready yet it returns, and onMapReady draws everything later.
     */
    private void addMarkers() {
        if (map == null) {
            return;
        }
        for (int i=0; i<stores.size(); i++) {
            CafeSummary store = stores.get(i);
            if (!storesByMarkerId.containsValue(store)) {
                LatLng location = new LatLng(store.getLat(), store.getLng());
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(location);
                markerOptions.title(store.getName());
                Marker marker = map.addMarker(markerOptions);
                // Only the cafe at position 0 gets its info window opened, and only if it has no
                // marker yet, which means the first draw after a load or a reset.
                if (i == 0) {
                    marker.showInfoWindow();
                }
                storesByMarkerId.put(marker.getId(), store);
                markers.add(marker);
            }
        }
    }

    /**
     * Fits the camera around every marker with 100 px padding. It returns when there are no
     * markers, because LatLngBounds.Builder.build() throws when no point was included.
     */
    private void moveCameraToMarkers() {
        if (markers.size() == 0) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers) {
            builder.include(marker.getPosition());
        }
        LatLngBounds bounds = builder.build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100);
        map.moveCamera(cameraUpdate);
    }

    /**
     * Prepares a freshly ready map: it routes taps to this fragment and turns on the my-location
     * layer only when a location permission is held. It starts from a fixed wide view, which
     * moveCameraToMarkers replaces once markers exist.
     */
    private void setupMap() {
        // 地図をクリア
        map.clear();

        // マーカータップ
        map.setOnMarkerClickListener(this);
        // 情報ウィンドウタップ
        map.setOnInfoWindowClickListener(this);
        // 現在地を表示
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        LatLng center = new LatLng(38, 138);
        final CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(center);
        builder.zoom(5);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build());
        map.moveCamera(cameraUpdate);
    }

    /**
     * Sends one request for pageNumber with the current condition and user id. Both callbacks set
     * loading back to false.
     */
    private void loadStores() {
        Request<JSONObject> request = new StoreSearchRequest(
                searchCondition,
                pageNumber,
                loginUserId,
                new Response.Listener<TopicPage>() {
                    @Override
                    public void onResponse(TopicPage response) {
                        // The adapter is null only before the first response or after
                        // onConditionChanged, so this branch builds the card list from scratch. A
                        // refresh keeps the adapter, so it uses the merging branch even at page 1.
                        if (pagerAdapter == null && pageNumber == 1) {
                            stores = response.getCafes();
                            totalCount = response.getTotal();
                            for (CafeSummary store : stores) {
                                storeIds.add(store.getId());
                            }
                            pagerAdapter = new CafeItemPagerAdapter(getChildFragmentManager(), stores);
                            viewPager.setAdapter(pagerAdapter);
                        } else {
                            // Merges later pages and refresh results, skipping ids already shown.
                            // For example, if a page returns ids 5, 6 and 7 and 5 is already
                            // loaded, only 6 and 7 are appended and count ends at 2.
                            int count = 0;
                            for (CafeSummary store : response.getCafes()) {
                                if (storeIds.contains(store.getId())) {
                                    continue;
                                }
                                storeIds.add(store.getId());
                                stores.add(store);
                                count++;
                            }
                            if (count == 0) {
                                // 1件も追加されなかった場合はToastを出す
                                Toast.makeText(getContext(),
                                        "追加はありません",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        pagerAdapter.notifyDataSetChanged();
                        // マーカーを追加する
                        addMarkers();
                        // The camera is fitted only for the first page of a search that has not
                        // been refreshed, so later pages leave it where the user put it.
                        if (refreshed == 0 && pageNumber == 1) {
                            // マーカーに合わせてカメラを移動する
                            moveCameraToMarkers();
                        }
                        // Example: once page 1 succeeds, pageNumber becomes 2, the page the next
                        // loadStores asks for.
                        pageNumber++;
                        loading = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // pageNumber is left unchanged, so the next attempt asks for the same page
                        // again.
                        showLoadError("情報を取得できませんでした。", error);
                        loading = false;
                    }
                });
        // The tag lets onConditionChanged and onDestroyView cancel requests still in flight.
        // Cancelled Volley requests deliver no response, so late pages cannot touch a reset or
        // destroyed view.
        request.setTag(this.getClass().getName());
        loading = true;
        CafeSnapApplication.getRequestQueue().add(request);
    }

    private void showLoadError(String message, VolleyError error) {
        Logger.logError("ERROR: " + error.getMessage());
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(message, error);
        dialog.showIn(getFragmentManager());
    }

    @Override
    public void onConditionChanged(SearchCondition searchCondition) {
        // Starts a new search: it cancels pages in flight and empties the lists, the lookup map
        // and the drawn markers. Setting the adapter to null makes the next response take the
        // first-page branch and build a fresh adapter.
        this.searchCondition = searchCondition;
        CafeSnapApplication.getRequestQueue().cancelAll(this.getClass().getName());
        stores.clear();
        storeIds.clear();
        markers.clear();
        storesByMarkerId.clear();
        map.clear();
        // The adapter is notified while stores is already empty, so the pager drops the old cards
        // before the adapter reference is released.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        pagerAdapter = null;
        totalCount = 0;
        pageNumber = 1;
        loadStores();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Moves the pager to the tapped cafe's card; when the page changes, onPageSelected shows
        // the info window and centres the camera. Returning true consumes the tap, so the map's
        // default marker handling does not run.
        CafeSummary store = storesByMarkerId.get(marker.getId());
        viewPager.setCurrentItem(stores.indexOf(store));
        return true;
    }

    /**
     * Refresh button: searches again around the current camera centre. pageNumber goes back to 1
     * but the adapter stays, so new results are merged into the list instead of replacing it.
     * Setting refreshed to 1 stops later camera fitting and paging.
     */
    @Override
    public void onClick(View v) {
        // 地図の中心で再検索
        refreshed = 1;
        final CameraPosition position = map.getCameraPosition();
        searchCondition.setLatitude(position.target.latitude);
        searchCondition.setLongitude(position.target.longitude);
        pageNumber = 1;
        loadStores();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every request needs a condition, so without one in the intent the host activity is
        // finished.
        searchCondition = (SearchCondition) getActivity().getIntent().getSerializableExtra("search.condition");
        if (searchCondition == null) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_search_area_map, container, false);
        viewPager = (ViewPager)layout.findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(this);
        SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_search_result);
        // The map callback may come before or after the first response; the null check in
        // addMarkers and the drawing in onMapReady handle both orders.
        mapFragment.getMapAsync(this);
        // 再検索
        layout.<ImageButton>findViewById(R.id.button_refresh).setOnClickListener(this);

        // The user id must be set before the loadStores call below, because the request is built
        // with it.
        if (LoginStore.isLoggedIn(getContext())) {
            // ログインしていたらTokenを保持する
            loginUserId = LoginStore.getLoginUser(getContext()).getUserId();
        }
        // 全体検索
        loadStores();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels outstanding pages so their callbacks do not reach views that are gone.
        CafeSnapApplication.getRequestQueue().cancelAll(this.getClass().getName());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // マーカーの情報ウィンドウを表示
        Marker marker = markers.get(position);
        marker.showInfoWindow();
        double longitude = marker.getPosition().longitude;
        double latitude = marker.getPosition().latitude;
        // マーカーの位置までカメラを移動
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
        map.animateCamera(cameraUpdate);

        if (refreshed == 1) {
            // 再検索が行われたときはページングを行わない
            return;
        }
        // ページングを行う
        if (position == stores.size()-1 && totalCount > stores.size()) {
            if (!loading) {
                loadStores();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // 情報ウィンドウタップ
    @Override
    public void onInfoWindowClick(Marker marker) {
        // Opens the detail screen for the cafe behind the tapped info window, passing its id and
        // name.
        CafeSummary store = storesByMarkerId.get(marker.getId());
        Intent intent = new Intent(getActivity(), StoreDetailActivity.class);
        intent.putExtra("cafe.id", store.getId());
        intent.putExtra("cafe.name", store.getName());
        startActivity(intent);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Without a location permission, asks the activity for both location permissions with code
        // 33, first showing a rationale dialog when the system suggests one. The map is set up in
        // either case.
        this.map = googleMap;
        if (PermissionChecker.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ||
                PermissionChecker.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    ||
                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // 権限の確認を促すダイアログを表示
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("現在地周辺のお気に入り店舗を取得するには、位置情報へのアクセスを許可してください");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                },
                                33);
                    }
                });
                AlertDialog dialog = builder.create();
                builder.show();
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        33);
            }
        }
        // Draws any results that arrived before the map was ready and fits the camera to them.
        setupMap();
        addMarkers();
        moveCameraToMarkers();
    }

    /**
     * The host activity answers request 33 (retry or settings dialog on a denial); once a location
     * permission is held, coming back from the system dialog or settings turns the layer on.
     */
    @Override
    public void onResume() {
        super.onResume();
        // map is null until onMapReady, so a resume before that leaves the layer to setupMap.
        if (map != null
                && (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            map.setMyLocationEnabled(true);
        }
    }
}
