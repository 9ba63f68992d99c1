/*
 * Shows store search results both as markers on a Google map and as pages in a ViewPager, keeping
 * the two in step by index. onCreateView reads the SearchCondition from the activity's intent,
 * starts the first store search and requests the map asynchronously. Markers are drawn only once
 * both the map and the first result are present. Pager swipes and marker taps select a store. The
 * refresh button searches again around the map's centre and appends new stores, and the menu item
 * opens a refinement screen whose result replaces the list. All requests share the class-name tag,
 * so a refinement and onDestroy can cancel them.
 */
package jp.co.zennoro.cafesnap.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.search.additional.AdditionalSearchActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.request.StoreSearchRequest;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;
import jp.co.zennoro.cafesnap.api.TopicPage;
import jp.co.zennoro.cafesnap.api.model.CafeSummary;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.adapter.CafeItemPagerAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;
import jp.co.zennoro.cafesnap.view.dialog.NoCafeFoundDialog;

import org.json.JSONObject;

public class MapSearchResultFragment extends Fragment implements View.OnClickListener, com.google.android.gms.maps.OnMapReadyCallback, com.google.android.gms.maps.GoogleMap.OnCameraChangeListener,
        com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener, com.google.android.gms.maps.GoogleMap.OnMarkerClickListener, ViewPager.OnPageChangeListener {

    /**
     * Read from the intent in onCreateView and then changed in place. Refinements copy fields into
     * it, and selecting a store or refreshing overwrites its latitude and longitude.
     */
    private SearchCondition searchCondition;
    private com.google.android.gms.maps.GoogleMap googleMap;

    /**
     * stores, storeIds and markers run parallel by index. storeIds holds each store's id for
     * duplicate checks, and drawMarkers adds one marker per store in the same order, so a pager
     * position is also a marker index.
     */
    private List<CafeSummary> stores;
    /**
     * Maps a marker id to its store for marker and info-window taps. Entries are only ever added,
     * on each drawMarkers call.
     */
    private Map<String, CafeSummary> storeByMarkerId;
    private List<Integer> storeIds;
    private List<com.google.android.gms.maps.model.Marker> markers;

    private CafeItemPagerAdapter pagerAdapter;

    private ViewPager pager;

    /**
     * True from onCreateView until the first updateMap that has a map. While it is true, the
     * camera zooms to 16 and the first marker opens its info window; after that, the current zoom
     * is kept.
     */
    private Boolean needsInitialCamera;

    /**
     * Non-cancelable spinner for the first search. refineProgressDialog holds the latest
     * refinement spinner, so onDestroy can close both.
     */
    private ProgressDialog progressDialog;

    private ProgressDialog refineProgressDialog;

    /**
     * Set by the first search's success listener. onMapReady checks it, so a map that arrives
     * after the result still draws the markers.
     */
    private boolean initialResultReceived;

    /**
     * Stays empty unless a user is logged in, and is sent with every store search.
     */
    private String userId;


    public MapSearchResultFragment() {
        stores = new ArrayList<>();
        storeIds = new ArrayList<>();
        storeByMarkerId = new HashMap<>();

        markers = new ArrayList<com.google.android.gms.maps.model.Marker>();

        userId = "";
}

    /**
     * Called only from updateMap right after googleMap.clear(), so clearing the list just forgets
     * markers already removed from the map.
     */
    private void drawMarkers(com.google.android.gms.maps.GoogleMap googleMap) {
        markers.clear();

        for (int i = 0; i < stores.size(); i++) {
            final CafeSummary store = stores.get(i);
            final LatLng position = new LatLng(store.getLat(), store.getLng());
            MarkerOptions options = new MarkerOptions();
            options.position(position);
            options.title(store.getName());
            com.google.android.gms.maps.model.Marker marker = googleMap.addMarker(options);

            if (i == 0 && needsInitialCamera) {
                marker.showInfoWindow();
            }

            storeByMarkerId.put(marker.getId(), store);
            markers.add(marker);
        }
    }

    private void setupMap() {        
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_search_result);
        // The map arrives later in onMapReady. Until then googleMap is null, and moveCamera and
        // updateMap return early.
        mapFragment.getMapAsync(this);
    }

    private void moveCamera(LatLng latLng) {
        if (googleMap == null) {
            return;
        }

        com.google.android.gms.maps.CameraUpdate moveUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng);
        // Animates to the new target and keeps the current zoom.
        googleMap.animateCamera(moveUpdate);
    }

    private void showPage(int position) {
        pager.setCurrentItem(position);
    }

    /**
     * Does nothing until onMapReady has supplied the map. Both onMapReady and addStores call it, so markers appear
     * after whichever of the two happens last.
     */
    private void updateMap() {
        if (googleMap == null) {
            return;
        }

        googleMap.clear();

        // Centres on the condition's current coordinates. On the first draw that is the search
        // point; afterwards it is whatever selectStore or the refresh button last wrote into it.
        final LatLng location = new LatLng(searchCondition.getLatitude(), searchCondition.getLongitude());

        // First draw: zoom 16. Later draws reuse the zoom the user left, e.g. 13.5 stays 13.5.
        float zoom = needsInitialCamera  ? 16.0f : googleMap.getCameraPosition().zoom;
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(location);
        builder.zoom(zoom);
        CameraPosition cameraPosition = builder.build();
        com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition);

        googleMap.moveCamera(cameraUpdate);
        googleMap.setMyLocationEnabled(true);
        googleMap.setOnCameraChangeListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMarkerClickListener(this);

        drawMarkers(googleMap);

        // progressDialog is not cancelable, so only this call, the initial search's error
        // handler or onDestroy closes it.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        // Cleared only here, so the initial zoom and first info window apply to the first draw
        // that has a map, whether onMapReady or addStores triggered it.
        needsInitialCamera = false;

    }

    private void showError(final String message, final VolleyError error) {
        Logger.logError("ERROR: " + error.getMessage());
        ErrorDialogFragment.newInstance(message, error).showIn(getFragmentManager());
    }

    /**
     * Used by the first search and by refresh. New records are appended to the current list, and
     * ids already present are skipped.
     */
    private void setStores(List<CafeSummary> records) {
        addStores(records, false);
    }

    /**
     * With isConditionChanged true, the list is emptied and a fresh adapter is built; otherwise
     * records are merged. Example: ids [1, 2] are shown and the response is [2, 3]. Only 3 is
     * added, firstStore is 3, and selectStore(2) moves to it. If every record is a duplicate,
     * firstStore stays null and the selection does not change.
     */
    private void addStores(List<CafeSummary> records, boolean isConditionChanged) {
        if(isConditionChanged) {
            this.stores.clear();
            this.storeIds.clear();
        }

        CafeSummary firstStore = null;

        for (CafeSummary storeFromRecord : records) {
            if (!storeIds.contains(storeFromRecord.getId())) {
                stores.add(storeFromRecord);
                storeIds.add(storeFromRecord.getId());
                if (firstStore == null) {
                    firstStore = storeFromRecord;
                }
            }
        }

        // The adapter is created here on the first result and rebuilt on a refinement. Otherwise
        // the existing adapter, which was given this same stores list object, is only notified.
        if (pagerAdapter != null && !isConditionChanged) {
            pagerAdapter.notifyDataSetChanged();
        } else {
            pagerAdapter = new CafeItemPagerAdapter(getFragmentManager(), stores);
            pager.setAdapter(pagerAdapter);
        }

        // Counts the whole list, so the dialog appears only when nothing at all is shown, not when
        // a refresh adds nothing new.
        if(pagerAdapter.getCount() == 0) {
            NoCafeFoundDialog noCafeFoundDialog = new NoCafeFoundDialog();
            noCafeFoundDialog.show(getActivity().getFragmentManager(), null);
        }

        // Must run before selectStore, which finds the store's marker at the same index in markers
        // that this call rebuilds.
        updateMap();

        if (firstStore != null) {
            selectStore(stores.indexOf(firstStore));
        }
    }

    private void selectStore(final int position) {
        // Returns when no marker exists at position. Example: when the result comes before the
        // map, markers is still empty and selectStore(0) stops here; drawMarkers later opens the
        // first marker's info window instead.
        if (markers.size() - 1 < position) {
            return;
        }
        markers.get(position).showInfoWindow();

        double longitude = markers.get(position).getPosition().longitude;
        double latitude = markers.get(position).getPosition().latitude;

        // Writing the marker position into searchCondition makes the next updateMap centre on this
        // store.
        searchCondition.setLongitude(longitude);
        searchCondition.setLatitude(latitude);

        final LatLng location = new LatLng(latitude, longitude);
        moveCamera(location);

        // Also reached from onPageSelected, where position is already the current page.
        showPage(position);
    }

    @Override
    public boolean onMarkerClick(final com.google.android.gms.maps.model.Marker marker) {
        final CafeSummary store = storeByMarkerId.get(marker.getId());

        // The store's index in stores is its page, because pages and markers share the order of
        // that list.
        showPage(stores.indexOf(store));

        // Returning false keeps the map's default marker handling, which shows the info window and
        // centres the camera, alongside the page change.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 is the one onOptionsItemSelected uses to open the refinement screen. A
        // cancelled or empty refinement does nothing.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            SearchCondition additionalSearchCondition = (SearchCondition) data.getSerializableExtra("search.condition");
            if (additionalSearchCondition != null && !additionalSearchCondition.isEmpty()) {
                final ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setTitle("検索");
                dialog.setMessage("絞込中...");
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.show();
                refineProgressDialog = dialog;

                // Only these seven fields are copied; the coordinates and any other fields of the
                // current condition are kept.
                searchCondition.setMenus(additionalSearchCondition.getMenus());
                searchCondition.setMenuLabel(additionalSearchCondition.getMenuLabel());
                searchCondition.setZones(additionalSearchCondition.getZones());
                searchCondition.setArea(additionalSearchCondition.getArea());
                searchCondition.setTags(additionalSearchCondition.getTags());
                searchCondition.setFeatureLabel(additionalSearchCondition.getFeatureLabel());
                searchCondition.setPrefecture(additionalSearchCondition.getPrefecture());

                // Requests page 1 of the refined search. addStores with true replaces the list
                // instead of merging.
                Request<JSONObject> request = new StoreSearchRequest(searchCondition, 1, userId,
                        new Response.Listener<TopicPage>() {
                            @Override
                            public void onResponse(TopicPage response) {
                                dialog.dismiss();
                                addStores(response.getCafes(), true);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure the dialog closes and the current list stays as it
                                // was.
                                dialog.dismiss();
                                showError("再検索に失敗しました。", error);
                            }
                        }
                );

                // Drops a pending map-centre search for the old condition, so its result is not
                // appended to the refined list.
                CafeSnapApplication.getRequestQueue().cancelAll(MapSearchResultFragment.class.getName());
                request.setTag(MapSearchResultFragment.class.getName());
                CafeSnapApplication.getRequestQueue().add(request);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_refresh:
                if (googleMap == null) {
                    return;
                }

                // Searches around the map's current centre rather than the last selected store;
                // matches are appended through setStores.
                CameraPosition position = googleMap.getCameraPosition();
                searchCondition.setLatitude(position.target.latitude);
                searchCondition.setLongitude(position.target.longitude);

                Request<JSONObject> request = new StoreSearchRequest(searchCondition, 1, userId,
                        new Response.Listener<TopicPage>() {
                            @Override
                            public void onResponse(TopicPage response) {
                                setStores(response.getCafes());
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showError("再検索に失敗しました。", error);
                            }
                        }
                );

                request.setTag(MapSearchResultFragment.class.getName());
                CafeSnapApplication.getRequestQueue().add(request);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // onOptionsItemSelected checks the item id 101; 100 is the item's order in the menu.
        MenuItem searchConditionItem = menu.add(Menu.NONE, 101, 100, "しぼりこみ");
        searchConditionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map_search_result, container, false);

        pager = (ViewPager)rootView.findViewById(R.id.pager_search_result);
        pager.addOnPageChangeListener(this);

        Intent intent = getActivity().getIntent();
        // updateMap reads coordinates from this object, so the hosting activity has to supply
        // "search.condition".
        searchCondition = (SearchCondition) intent.getSerializableExtra("search.condition");

        setupMap();

        ImageButton refreshButton = (ImageButton) rootView.findViewById(R.id.button_refresh);
        refreshButton.setOnClickListener(this);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("検索");
        progressDialog.setMessage("検索中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Must come before the request is built, since the request is given userId's value below.
        if (LoginStore.isLoggedIn(getContext())) {
            userId = LoginStore.getLoginUser(getContext()).getUserId();
        }

        Request<JSONObject> request = new StoreSearchRequest(searchCondition, 1, userId,
                new Response.Listener<TopicPage>() {
                    @Override
                    public void onResponse(TopicPage response) {
                        initialResultReceived = true;
                        setStores(response.getCafes());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed first search closes the spinner and finishes the hosting
                        // activity, so the map screen is not left without results.
                        progressDialog.dismiss();
                        showError("検索に失敗しました。", error);
                        getActivity().finish();
                    }
                }
        );

        // Set before the request is queued; the response listener and onMapReady read these flags.
        needsInitialCamera = true;
        initialResultReceived = false;
        request.setTag(MapSearchResultFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling by tag keeps pending responses from reaching this fragment after it is
        // destroyed. The dialogs are closed so they do not outlive it.
        CafeSnapApplication.getRequestQueue().cancelAll(MapSearchResultFragment.class.getName());
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (refineProgressDialog != null) {
            refineProgressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 101) {
            Intent intent = new Intent(getActivity(), AdditionalSearchActivity.class);
            intent.putExtra("search.condition", searchCondition);
            startActivityForResult(intent, 3);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectStore(position);
    }

    @Override
    public void onInfoWindowClick(final com.google.android.gms.maps.model.Marker marker) {
        // Finds the store by marker id and opens its detail screen with the same extras the pager
        // item's click uses.
        final CafeSummary store = storeByMarkerId.get(marker.getId());

        Intent intent = new Intent(getActivity(), StoreDetailActivity.class);
        intent.putExtra("cafe.id", store.getId());
        intent.putExtra("cafe.name", store.getName());

        startActivity(intent);
    }

    @Override
    public void onMapReady(final com.google.android.gms.maps.GoogleMap googleMap) {
        this.googleMap = googleMap;
        // If the result is still pending, the addStores call made for that result draws the
        // markers instead.
        if (initialResultReceived) {
            updateMap();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Ignored
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Ignored
    }

    // Non Use
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Ignored
    }
}
