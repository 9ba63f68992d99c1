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

import b.a.b.l;
import b.a.b.n;
import b.a.b.s;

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

/**
 * Shows store-search results as map markers plus a pager of cafés. The pager page, the marker and
 * the entry in stores share one index.
 */
public class MapSearchResultFragment extends Fragment implements View.OnClickListener, com.google.android.gms.maps.e_2, com.google.android.gms.maps.c_2.b_2,
        com.google.android.gms.maps.c_2.c_3, com.google.android.gms.maps.c_2.d_2, ViewPager.j {

    private SearchCondition searchCondition;
    private com.google.android.gms.maps.c_2 googleMap;

    /**
     * stores, storeIds and markers run in parallel: index i in each refers to the same café.
     * storeIds is used to skip records whose id is already present.
     */
    private List<CafeSummary> stores;
    private Map<String, CafeSummary> storeByMarkerId;
    private List<Integer> storeIds;
    private List<com.google.android.gms.maps.model.c_2> markers;

    private CafeItemPagerAdapter pagerAdapter;

    private ViewPager pager;

    /**
     * Set to true in onCreateView before the first search and cleared at the end of updateMap.
     * While it is true, the camera uses zoom 16 and the first marker gets special handling.
     */
    private Boolean needsInitialCamera;

    private ProgressDialog progressDialog;

    private String userId;


    public MapSearchResultFragment() {
        stores = new ArrayList<>();
        storeIds = new ArrayList<>();
        storeByMarkerId = new HashMap<>();

        markers = new ArrayList<com.google.android.gms.maps.model.c_2>();

        // Stays empty for logged-out users and is sent in every search request as is.
        userId = "";
}

    /**
     * Markers are added in the order of stores, so markers.get(i) belongs to stores.get(i).
     */
    private void drawMarkers(com.google.android.gms.maps.c_2 googleMap) {
        markers.clear();

        for (int i = 0; i < stores.size(); i++) {
            final CafeSummary store = stores.get(i);
            final LatLng position = new LatLng(store.getLat(), store.getLng());
            MarkerOptions options = new MarkerOptions();
            options.N(position);
            options.O(store.getName());
            com.google.android.gms.maps.model.c_2 marker = googleMap.a(options);

            if (i == 0 && needsInitialCamera) {
                marker.d();
            }

            storeByMarkerId.put(marker.a(), store);
            markers.add(marker);
        }
    }

    private void setupMap() {        
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().X(R.id.map_search_result);
        mapFragment.O(this);
    }

    private void moveCamera(LatLng latLng) {
        if (googleMap == null) {
            return;
        }

        com.google.android.gms.maps.a_2 moveUpdate = com.google.android.gms.maps.b_2.b(latLng);
        googleMap.b(moveUpdate);
    }

    private void showPage(int position) {
        pager.setCurrentItem(position);
    }

    /**
     * Does nothing until z has supplied the map. Both z and addStores call it, so markers appear
     * after whichever of the two happens last.
     */
    private void updateMap() {
        if (googleMap == null) {
            return;
        }

        googleMap.d();

        final LatLng location = new LatLng(searchCondition.getLatitude(), searchCondition.getLongitude());

        // On the first draw the zoom is 16. After that it is reused from the map's current camera
        // position.
        float zoom = needsInitialCamera  ? 16.0f : googleMap.e().c;
        CameraPosition.a_2 builder = new CameraPosition.a_2();
        builder.c(location);
        builder.e(zoom);
        CameraPosition cameraPosition = builder.b();
        com.google.android.gms.maps.a_2 cameraUpdate = com.google.android.gms.maps.b_2.a(cameraPosition);

        googleMap.g(cameraUpdate);
        googleMap.h(true);
        googleMap.i(this);
        googleMap.j(this);
        googleMap.k(this);

        drawMarkers(googleMap);

        // progressDialog is not cancelable, so only this call or the initial search's error
        // handler closes it.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        // Cleared only after drawing, so the first draw gets both the fixed zoom and the
        // first-marker handling.
        needsInitialCamera = false;

    }

    private void showError(final String message, final s error) {
        Logger.logError("ERROR: " + error.getMessage());
        ErrorDialogFragment.newInstance(message, error).showIn(getFragmentManager());
    }

    private void setStores(List<CafeSummary> records) {
        addStores(records, false);
    }

    /**
     * With isConditionChanged true, the old results are dropped and a new adapter is built. With
     * false, only records with unseen ids are appended. Example: ids [1,2] plus records [2,3]
     * leaves [1,2,3], with firstStore at id 3, and selects index 2.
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

        if (pagerAdapter != null && !isConditionChanged) {
            pagerAdapter.j();
        } else {
            pagerAdapter = new CafeItemPagerAdapter(getFragmentManager(), stores);
            pager.setAdapter(pagerAdapter);
        }

        // Zero cafés shows the dialog, but the map is still updated below.
        if(pagerAdapter.d() == 0) {
            NoCafeFoundDialog noCafeFoundDialog = new NoCafeFoundDialog();
            noCafeFoundDialog.show(getActivity().getFragmentManager(), null);
        }

        // The map must be redrawn before selectStore, because selectStore reads markers by the
        // same index.
        updateMap();

        if (firstStore != null) {
            selectStore(stores.indexOf(firstStore));
        }
    }

    private void selectStore(final int position) {
        // Returns when markers has no entry at this index, for example before the map is ready and
        // markers is still empty.
        if (markers.size() - 1 < position) {
            return;
        }
        markers.get(position).d();

        // The values read from the marker become the condition's longitude and latitude, so the
        // next filter search centres on the selected café.
        double longitude = markers.get(position).b().c;
        double latitude = markers.get(position).b().b;

        searchCondition.setLongitude(longitude);
        searchCondition.setLatitude(latitude);

        final LatLng location = new LatLng(latitude, longitude);
        moveCamera(location);

        showPage(position);
    }

    @Override
    public boolean j(final com.google.android.gms.maps.model.c_2 marker) {
        final CafeSummary store = storeByMarkerId.get(marker.a());

        showPage(stores.indexOf(store));

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 matches startActivityForResult in onOptionsItemSelected. An empty or
        // missing condition leaves the results unchanged.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            SearchCondition additionalSearchCondition = (SearchCondition) data.getSerializableExtra("search.condition");
            if (additionalSearchCondition != null && !additionalSearchCondition.isEmpty()) {
                final ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setTitle("検索");
                dialog.setMessage("絞込中...");
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.show();

                // Only these fields are copied. The current latitude and longitude are kept for
                // the new search.
                searchCondition.setSelectedCategories(additionalSearchCondition.getSelectedCategories());
                searchCondition.setStation(additionalSearchCondition.getStation());
                searchCondition.setExcludedCategories(additionalSearchCondition.getExcludedCategories());
                searchCondition.setArea(additionalSearchCondition.getArea());
                searchCondition.setTags(additionalSearchCondition.getTags());
                searchCondition.setCity(additionalSearchCondition.getCity());
                searchCondition.setPrefecture(additionalSearchCondition.getPrefecture());

                l<JSONObject> request = new StoreSearchRequest(searchCondition, 1, userId,
                        new n.b_2<TopicPage>() {
                            @Override
                            public void a(TopicPage response) {
                                dialog.dismiss();
                                // true replaces the previous results instead of appending to them.
                                addStores(response.getRecords(), true);
                            }
                        },
                        new n.a_2() {
                            @Override
                            public void a(s error) {
                                showError("再検索に失敗しました。", error);
                            }
                        }
                );

                request.Y(MapSearchResultFragment.class.getName());
                CafeSnapApplication.getRequestQueue().a(request);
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

                // Searches around the current camera centre. setStores appends, so earlier results
                // stay and duplicate ids are skipped.
                CameraPosition position = googleMap.e();
                searchCondition.setLatitude(position.b.b);
                searchCondition.setLongitude(position.b.c);

                l<JSONObject> request = new StoreSearchRequest(searchCondition, 1, userId,
                        new n.b_2<TopicPage>() {
                            @Override
                            public void a(TopicPage response) {
                                setStores(response.getRecords());
                            }
                        },
                        new n.a_2() {
                            @Override
                            public void a(s error) {
                                showError("再検索に失敗しました。", error);
                            }
                        }
                );

                request.Y(MapSearchResultFragment.class.getName());
                CafeSnapApplication.getRequestQueue().a(request);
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

        // Id 101 is the value checked in onOptionsItemSelected.
        MenuItem searchConditionItem = menu.add(Menu.NONE, 101, 100, "しぼりこみ");
        searchConditionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map_search_result, container, false);

        pager = (ViewPager)rootView.findViewById(R.id.pager_search_result);
        pager.c(this);

        // The condition comes from the host activity's intent under "search.condition", not from
        // fragment arguments.
        Intent intent = getActivity().getIntent();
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

        // userId must be set before the request below is built.
        if (LoginStore.isLoggedIn(getContext())) {
            userId = LoginStore.getLoginUser(getContext()).getUserId();
        }

        l<JSONObject> request = new StoreSearchRequest(searchCondition, 1, userId,
                new n.b_2<TopicPage>() {
                    @Override
                    public void a(TopicPage response) {
                        setStores(response.getRecords());
                    }
                },
                new n.a_2() {
                    @Override
                    public void a(s error) {
                        // If the initial search fails, the whole activity is closed.
                        progressDialog.dismiss();
                        showError("検索に失敗しました。", error);
                        getActivity().finish();
                    }
                }
        );

        // Set before queueing so that both the response and the map callback see true.
        needsInitialCamera = true;
        request.Y(MapSearchResultFragment.class.getName());
        CafeSnapApplication.getRequestQueue().a(request);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CafeSnapApplication.getRequestQueue().c(MapSearchResultFragment.class.getName());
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
    public void t(int position) {
        selectStore(position);
    }

    @Override
    public void u(final com.google.android.gms.maps.model.c_2 marker) {
        final CafeSummary store = storeByMarkerId.get(marker.a());

        Intent intent = new Intent(getActivity(), StoreDetailActivity.class);
        intent.putExtra("cafe.id", store.getId());
        intent.putExtra("cafe.name", store.getName());

        startActivity(intent);
    }

    @Override
    public void z(final com.google.android.gms.maps.c_2 googleMap) {
        this.googleMap = googleMap;
        updateMap();
    }

    @Override
    public void f(int position, float positionOffset, int positionOffsetPixels) {
        // Ignored
    }

    @Override
    public void n(int state) {
        // Ignored
    }

    // Non Use
    @Override
    public void g(CameraPosition cameraPosition) {
        // Ignored
    }
}
