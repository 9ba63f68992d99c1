/*
 * Shows the signed-in user's favorite cafes as map markers, with a pager of cafe pages under the
 * map and a two-tab bar that picks which list to load. onCreateView builds the tabs, pager and
 * adapter and asks for the map. onMapReady keeps the map, asks for location permission when
 * neither is held, and setupMap connects a location client. The first fix moves the camera, and
 * loadFavoriteStores then fetches favorites around the camera target. The stores, markers and
 * markerStores collections tie pager pages to markers, so a marker tap turns the pager and a page
 * change pans the map.
 */
package jp.co.zennoro.cafesnap.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.FavoriteMapActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.api.SummaryPage;
import jp.co.zennoro.cafesnap.api.model.Cafe;
import jp.co.zennoro.cafesnap.request.FavoriteMapRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.adapter.StoreListPagerAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * Runs as a retained instance, so its fields outlive view rebuilds. googleMap must be set by
 * onMapReady before most methods run, because setupMap, loadFavoriteStores, onPageSelected and
 * onSaveInstanceState all dereference it.
 */
public class FavoriteMapFragment extends Fragment implements
        com.google.android.gms.maps.OnMapReadyCallback,
        com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener,
        com.google.android.gms.maps.GoogleMap.OnMarkerClickListener,
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener,
        ViewPager.OnPageChangeListener,
        View.OnClickListener,
        TabLayout.OnTabSelectedListener {

    private ViewPager pager;

    /**
     * Camera start point used by setupMap until a location fix arrives; onCreateView overwrites
     * both values with the target saved by onSaveInstanceState.
     */
    private double defaultLatitude = 35.681382;
    private double defaultLongitude = 139.766084;
    private StoreListPagerAdapter pagerAdapter;
    private View rootView;
    private TabLayout mTabLayout;
    /**
     * Spinner that setupMap shows while waiting for a fix. It is created in onCreateView, which
     * has to run before setupMap. It is dismissed by onLocationChanged, by onConnectionFailed or
     * by the GPS-off branch of onConnected.
     */
    private ProgressDialog progressDialog;
    private com.google.android.gms.maps.GoogleMap googleMap;
    /**
     * Rebuilt and connected on each setupMap call; disconnected after the first non-null fix and
     * in onDetach.
     */
    private com.google.android.gms.common.api.GoogleApiClient locationClient;

    private List<Cafe> stores = new ArrayList<>();
    /**
     * Cafe IDs already in stores, kept in step with it so that a reload skips cafes it already
     * holds.
     */
    private List<Integer> storeIds = new ArrayList<>();
    /**
     * Rebuilt by addMarkers so that index i matches stores.get(i). The page handler onPageSelected relies on
     * this.
     */
    private List<com.google.android.gms.maps.model.Marker> markers = new ArrayList<>();
    /**
     * Looked up by onMarkerClick and onInfoWindowClick with the same marker key that addMarkers stores here.
     */
    private Map<String, Cafe> markerStores = new HashMap<>();
    /**
     * Sent to FavoriteMapRequest as the 1-based position of the selected tab: 1 for the first tab
     * added in onCreateView, 2 for the second.
     */
    private int listType = 1;

    /**
     * Adds one marker for each entry of stores, in list order, and records it in both lookups. It
     * runs after googleMap.clear() in loadFavoriteStores, so every cafe, old or new, gets a fresh
     * marker.
     */
    private void addMarkers() {
        markers = new ArrayList<>();
        for (int i = 0; i < stores.size(); i++) {
            Cafe store = stores.get(i);
            LatLng latLng = new LatLng(store.getLatitude(), store.getLongitude());
            // マーカーを作成
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.title(store.getName());
            com.google.android.gms.maps.model.Marker marker = googleMap.addMarker(markerOptions);
            // Only the first cafe's info window is opened here; the map shows one info window at a
            // time.
            if (i == 0) {
                // 最初のマーカーが選択された状態に
                marker.showInfoWindow();
            }
            markerStores.put(marker.getId(), store);
            markers.add(marker);
        }
    }

    /**
     * Clears the map, blocks the screen with a non-cancelable dialog and sends one request for
     * favorites near the current camera target, for the selected list type. On success new cafes
     * are appended, the pager is refreshed and markers are rebuilt for the whole list. On failure
     * the dialog closes, an error dialog is shown, and the map stays without markers. Needs
     * googleMap set and a logged-in user.
     */
    private void loadFavoriteStores() {

        // Cleared before the request so that addMarkers can redraw every cafe without doubling
        // markers; until the response arrives the map shows no markers.
        googleMap.clear();

        // loading
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("お気に入りを取得中");
        dialog.setCancelable(false);
        dialog.show();

        // The camera target is read when the request is built. From onLocationChanged's animation
        // callback it is the location fix; from the refresh button or a tab change it is wherever
        // the user has panned.
        final com.android.volley.Request<JSONObject> request = new FavoriteMapRequest(
                LoginStore.getLoginUser(getContext()).getUserId(),
                this.googleMap.getCameraPosition().target.latitude,
                this.googleMap.getCameraPosition().target.longitude,
                this.listType,
                new com.android.volley.Response.Listener<SummaryPage>() {
                    @Override
                    public void onResponse(SummaryPage response) {
                        dialog.dismiss();
                        // Cafes whose ID is already in storeIds are skipped, so a reload adds only
                        // new cafes. Switching tabs clears both lists first, in onTabSelected.
                        for (Cafe record : response.getRecords()) {
                            if (!storeIds.contains(record.getCafeId())) {
                                storeIds.add(record.getCafeId());
                                stores.add(record);
                            }
                        }
                        // Called before addMarkers, so markers is rebuilt right after the pager
                        // gains pages; onPageSelected reads markers by page index.
                        pagerAdapter.notifyDataSetChanged();
                        addMarkers();
                        // The tabs start deactivated in onCreateView and are activated after a
                        // successful load.
                        mTabLayout.setActivated(true);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        showError("お気に入りを取得できませんでした。", error);
                    }
                }
        );
        // Tagged with the class name so that onDetach can cancel every pending request from this
        // fragment.
        request.setTag(FavoriteMapFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }

    /**
     * Puts the camera on the default or restored point at zoom 16 at once, removes the markers and
     * registers the marker listeners. When either location permission is held, it also shows the
     * spinner. It then builds and connects a fresh location client, whose result arrives in
     * onConnected or onConnectionFailed.
     */
    private void setupMap() {
        final LatLng currentPosition = new LatLng(defaultLatitude, defaultLongitude);
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(currentPosition);
        builder.zoom(16);
        final com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(builder.build());
        googleMap.moveCamera(cu);
        // Removes markers from the map only; stores, markers and markerStores are left as they
        // are.
        googleMap.clear();
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        // Either permission is enough to show the spinner here, as it is in onConnected.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Enabled only inside this permission check, because the map's my-location layer needs
            // a location permission.
            googleMap.setMyLocationEnabled(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("現在地を取得中……");
            progressDialog.show();
        }
        // A new client is built on every call, including calls from refreshLocation.
        final com.google.android.gms.common.api.GoogleApiClient.Builder clientBuilder = new com.google.android.gms.common.api.GoogleApiClient.Builder(getContext());
        clientBuilder.addConnectionCallbacks(this);
        clientBuilder.addOnConnectionFailedListener(this);
        clientBuilder.addApi(com.google.android.gms.location.LocationServices.API);
        locationClient = clientBuilder.build();
        locationClient.connect();
    }

    /**
     * Logs the Volley message and shows ErrorDialogFragment through the activity's fragment
     * manager, so the fragment must still be attached.
     */
    private void showError(final String message, final VolleyError error) {
        Logger.logError("ERROR: " + error.getMessage());
        ErrorDialogFragment.newInstance(message, error).showIn(getActivity().getSupportFragmentManager());
    }

    /**
     * Alert with a single OK button that only closes it; it is not cancelable, so back or an
     * outside tap does not dismiss it.
     */
    private void showAlert(final String title, final String message) {
        final androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("OK", null);
        alert.setCancelable(false);
        alert.create().show();
    }

    /**
     * Empties both lists and the pager before reloading, so the new tab's list replaces the old
     * one instead of merging through the ID check. listType becomes the selected position plus
     * one: the second tab, at position 1, gives 2.
     */
    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        this.stores.clear();
        this.storeIds.clear();
        pagerAdapter.notifyDataSetChanged();
        CafeSnapApplication.trackEvent("タブをタップ", tab.getText().toString());
        this.listType = mTabLayout.getSelectedTabPosition() + 1;
        loadFavoriteStores();
    }

    /**
     * Handles fixes from the updates requested in onConnected. A null location only closes the
     * spinner and leaves the client connected. Otherwise the camera animates to the fix at zoom 16
     * over 1500 ms.
     */
    @Override
    public void onLocationChanged(final Location location) {
        if (location == null) {
            progressDialog.dismiss();
            return;
        }
        progressDialog.dismiss();
        final LatLng currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(currentPosition);
        builder.zoom(16);
        final CameraPosition target = builder.build();
        // Both callbacks load, so an interrupted animation still fetches favorites around wherever
        // the camera stopped.
        googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(target), 1500, new com.google.android.gms.maps.GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                loadFavoriteStores();
            }

            @Override
            public void onCancel() {
                loadFavoriteStores();
            }
        });
        // Runs as soon as the animation starts, not after it ends. It stops the 5000 ms updates,
        // so only this one fix moves the camera.
        this.locationClient.disconnect();
    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab) {

    }

    /**
     * Public entry that reruns the whole setupMap sequence: camera reset, marker clear and a new
     * location client. Requires googleMap from onMapReady.
     */
    public void refreshLocation() {
        this.setupMap();
    }

    /**
     * Finds the cafe for the tapped marker and turns the pager to its index in stores. A page
     * change also fires onPageSelected, which pans to the marker. Returning false keeps the map's
     * default marker handling, which opens the info window and centers the camera.
     */
    @Override
    public boolean onMarkerClick(final com.google.android.gms.maps.model.Marker marker) {
        final Cafe store = this.markerStores.get(marker.getId());
        final int page = this.stores.indexOf(store);
        this.pager.setCurrentItem(page);
        return false;
    }

    @Override
    public void onTabReselected(final TabLayout.Tab tab) {

    }

    /**
     * The refresh button reloads around the current camera target without asking for a new
     * location fix.
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.button_refresh) {
            loadFavoriteStores();
        }
    }

    /**
     * Rebuilds the view on each call while the retained fields stay. It restores the saved camera
     * target, wires the pager and asks for the map asynchronously, after which onMapReady follows.
     * It also creates both tabs, the refresh button listener, the spinner and the pager adapter
     * over stores.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Keeps this instance, with stores, markers and rootView, across configuration changes
        // instead of creating a new fragment.
        setRetainInstance(true);

        // A rootView from an earlier call may still sit in its old parent; it is detached before a
        // new one is inflated.
        if (this.rootView != null) {
            final ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
        }
        try {
            this.rootView = inflater.inflate(R.layout.fragment_favorite_map, container, false);
        } catch (final InflateException ignored) {
            // inflation failure is ignored
        }

        // Present only after onSaveInstanceState has run; these values become the starting camera
        // point for setupMap.
        if (savedInstanceState != null) {
            this.defaultLatitude = savedInstanceState.getDouble("key_latitude");
            this.defaultLongitude = savedInstanceState.getDouble("key_longitude");
        }

        pager = (ViewPager) rootView.findViewById(R.id.pager_favorite_cafes);
        pager.addOnPageChangeListener(this);

        // map setup
        final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_favorite_cafes);
        // The map arrives later in onMapReady, which starts the location flow.
        mapFragment.getMapAsync(this);

        // tab
        mTabLayout = (TabLayout) this.rootView.findViewById(R.id.tab_layout);
        // Both tabs are added before the listener is set, so selecting the first tab here does not
        // reach onTabSelected.
        mTabLayout.removeAllTabs();
        TabLayout.Tab tabItem;
        tabItem = mTabLayout.newTab();
        tabItem.setText("行きたい");
        // default selected
        mTabLayout.addTab(tabItem, true);
        tabItem = mTabLayout.newTab();
        tabItem.setText("行った");
        mTabLayout.addTab(tabItem);
        mTabLayout.setOnTabSelectedListener(this);
        // Kept deactivated until loadFavoriteStores succeeds.
        mTabLayout.setActivated(false);

        final ImageButton btnRefresh = (ImageButton) this.rootView.findViewById(R.id.button_refresh);
        btnRefresh.setOnClickListener(this);

        // map progress
        progressDialog = new ProgressDialog(getContext());
        // The adapter is built over the stores list. Changes to that list are signalled through
        // notifyDataSetChanged in loadFavoriteStores and onTabSelected.
        pagerAdapter = new StoreListPagerAdapter(getChildFragmentManager(), this.stores);
        pager.setAdapter(pagerAdapter);
        return rootView;
    }

    /**
     * Stops location work and cancels pending favorite requests so their callbacks do not reach
     * the fragment after it leaves its activity. locationClient is null until setupMap has run,
     * hence the check.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (null != locationClient) {
            this.locationClient.disconnect();
        }
        CafeSnapApplication.getRequestQueue().cancelAll(FavoriteMapFragment.class.getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_favorite_map, getActivity());
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    @Override
    public void onConnectionSuspended(final int state) {

    }

    /**
     * Saves the camera target for onCreateView to restore. googleMap must already have been set by
     * onMapReady.
     */
    @Override
    public void onSaveInstanceState(final Bundle b) {
        super.onSaveInstanceState(b);
        b.putDouble("key_latitude", googleMap.getCameraPosition().target.latitude);
        b.putDouble("key_longitude", googleMap.getCameraPosition().target.longitude);
    }

    /**
     * Every branch dismisses the spinner. SERVICE_MISSING shows gapi's own dialog, CANCELED and
     * INTERRUPTED show nothing, and any other code shows an alert.
     */
    @Override
    public void onConnectionFailed(final ConnectionResult result) {
        final com.google.android.gms.common.GoogleApiAvailability gapi = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        final int errorCode = result.getErrorCode();
        if (errorCode == ConnectionResult.SERVICE_MISSING) {
            /**
             * Google Play Servicesが有効ではないのでダイアログで説明する
             */
            progressDialog.dismiss();
            // Shows the Play services error dialog for this code, with request code 0.
            gapi.getErrorDialog(getActivity(), errorCode, 0 /*requestCode*/).show();
        } else if (errorCode == ConnectionResult.CANCELED || errorCode == ConnectionResult.INTERRUPTED) {
            progressDialog.dismiss();
        } else {
            progressDialog.dismiss();
            showAlert("GooglePlayServicesが無効です。", "設定よりGooglePlayServicesの機能をONにしてください。");
        }
    }

    /**
     * Assumes markers holds an entry for this position, filled by addMarkers in the same order as
     * stores. Opens that marker's info window and pans the camera to it over 700 ms. The zoom
     * stays the same because newLatLng sets only the target.
     */
    @Override
    public void onPageSelected(final int position) {
        this.markers.get(position).showInfoWindow();
        // move around
        final double longitude = this.markers.get(position).getPosition().longitude;
        final double latitude = this.markers.get(position).getPosition().latitude;
        final com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
        this.googleMap.animateCamera(cu, 700, null);
    }

    /**
     * Opens the detail screen for the marker's cafe, with the same cafe.id and cafe.name extras
     * that FavoriteMapPagerItemFragment sends.
     */
    @Override
    public void onInfoWindowClick(final com.google.android.gms.maps.model.Marker marker) {
        final Cafe store = this.markerStores.get(marker.getId());
        final Intent intent = new Intent(getContext(), StoreDetailActivity.class);
        intent.putExtra("cafe.id", store.getCafeId());
        intent.putExtra("cafe.name", store.getName());
        startActivity(intent);
    }

    @Override
    public void onConnected(final Bundle arg0) {
        // Updates are requested every 5000 ms only when either permission is granted and the
        // network or GPS provider is on.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            final LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            final boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            final boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // When neither provider is on, the spinner closes and an alert is shown. Favorites are
            // then loaded only by a tab change or the refresh button.
            if (isNetworkEnabled || isGpsEnabled) {
                LocationRequest locationRequest;
                locationRequest = LocationRequest.create();
                locationRequest.setInterval(5000);
                locationRequest.setPriority(100);
                // Fixes arrive in onLocationChanged on this fragment, which disconnects the client
                // after the first non-null one.
                com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
            } else {
                /**
                 * GPS機能が無効なのでアラートで無効である旨を表示
                 */
                progressDialog.dismiss();
                showAlert("GPS機能が無効です。", "位置情報が取得できませんでした。\n設定よりGPSの機能をONにしてください。");
            }

        }
    }

    @Override
    public void onPageScrollStateChanged(final int cause) {

    }

    /**
     * Stores the map first, because refreshLocation and the later callbacks use it. If neither
     * location permission is held, it asks for both with request code 33. When the system says a
     * rationale is due, an explanation dialog comes first. refreshLocation runs right after, not
     * after the user answers; setupMap and onConnected each check permission again.
     */
    @Override
    public void onMapReady(final com.google.android.gms.maps.GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (androidx.core.content.PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                androidx.core.content.PermissionChecker.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, 33);
            } else {
                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                builder.setMessage("現在地周辺のお気に入り店舗を取得するには、位置情報へのアクセスを許可してください");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        }, 33);
                    }
                });
                builder.create();
                builder.show();
            }
        }
        this.refreshLocation();
    }
}
