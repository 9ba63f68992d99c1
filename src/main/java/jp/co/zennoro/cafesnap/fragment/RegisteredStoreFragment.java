/*
 * Lists stores in a ListView and loads them page by page with StoreListRequest. onCreateView
 * fetches the first page, or reuses the retained items when the instance survives recreation;
 * onScroll requests the next page when the list nears its end. Both paths share page, totalCount
 * and loading. page starts at 1 and grows after each successful response, totalCount stops paging
 * once the adapter holds that many stores, and loading keeps one request in flight at a time.
 * Tapping a row opens StoreDetailFragment on top of the list.
 */
package jp.co.zennoro.cafesnap.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.ShopRankingPage;
import jp.co.zennoro.cafesnap.api.model.CafeDetail;
import jp.co.zennoro.cafesnap.request.StoreListRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.adapter.RegisteredStoreAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class RegisteredStoreFragment extends Fragment
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private RegisteredStoreAdapter adapter;
    /**
     * Backing list handed to the adapter. The first page replaces it and later pages are appended
     * to it.
     */
    private ArrayList<CafeDetail> items;
    private int totalCount;
    /**
     * Next page number to request. It is incremented only on success, so a failed page is
     * requested again on a later scroll.
     */
    private int page = 1;
    private boolean loading = false;
    /**
     * When true, requests carry the logged-in user. It is set from the "is.latest.filtering"
     * argument.
     */
    private boolean latestFiltering = false;

    public RegisteredStoreFragment() {
        items = new ArrayList<>();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance, and with it items, page and totalCount, across configuration
        // changes; only the views are rebuilt.
        setRetainInstance(true);

        View rootView = inflater.inflate(R.layout.fragment_registered_store, container, false);
        listView = rootView.findViewById(R.id.list_view);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        Bundle args = getArguments();
        if (args != null) {
            latestFiltering = args.getBoolean("is.latest.filtering", false);
        }
        // Fetches the first page on a fresh start or when no page has arrived yet. Otherwise it
        // binds a new adapter over the retained items to the new ListView.
        if (savedInstanceState == null || adapter == null) {
            com.android.volley.Request<JSONObject> request = new StoreListRequest(
                    new com.android.volley.Response.Listener<ShopRankingPage>() {
                        @Override
                        public void onResponse(ShopRankingPage response) {
                            totalCount = response.getTotal();
                            // The response list becomes items, which later pages extend.
                            items = response.getCafes();
                            adapter = new RegisteredStoreAdapter(getContext(), items);
                            listView.setAdapter(adapter);
                            loading = false;
                            page++;
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ErrorDialogFragment.newInstance("店舗一覧を取得できませんでした", error).showIn(getActivity().getSupportFragmentManager());
                    loading = false;
                }
            }, page, latestFiltering ? LoginStore.getLoginUser(getActivity()) : null
            );
            request.setTag(RegisteredStoreFragment.class.getName());
            loading = true;
            CafeSnapApplication.getRequestQueue().add(request);

        } else if (items != null) {
            adapter = new RegisteredStoreAdapter(getContext(), items);
            listView.setAdapter(adapter);
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        CafeSnapApplication.getRequestQueue().cancelAll(RegisteredStoreFragment.class.getName());
        // Resets the flag because the cancelled request's callbacks will not clear it.
        loading = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the detail screen for the tapped store, passing its id and name as arguments.
        CafeDetail item = adapter.getItem(position);

        Bundle bundle = new Bundle();
        bundle.putInt("cafe.id", item.getCafeId());
        bundle.putString("cafe.name", item.getCafeName());
        Fragment fragment = new StoreDetailFragment();
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Added over the list rather than replacing it, and put on the back stack so Back returns
        // to the list.
        transaction.add(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_registered_store_list, getActivity());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No paging before the first page arrives or once every store is shown.
        if (adapter == null || adapter.getCount() >= totalCount) return;
        if (loading) return;
        // Ignores the callback made while no rows are laid out.
        if (firstVisibleItem == 0 && visibleItemCount == 0) return;
        // Loads only within the last 5 rows. With 20 rows, 4 visible from position 12 gives 16,
        // above 15, so the next page is requested; from position 10 it gives 14 and returns.
        if (firstVisibleItem + visibleItemCount <= totalItemCount - 5) return;

        com.android.volley.Request<JSONObject> request = new StoreListRequest(
                new com.android.volley.Response.Listener<ShopRankingPage>() {
                    @Override
                    public void onResponse(ShopRankingPage response) {
                        ArrayList<CafeDetail> responseItems = response.getCafes();
                        // Appends to items, the list handed to the adapter, then asks the adapter
                        // to redraw.
                        items.addAll(responseItems);
                        adapter.notifyDataSetChanged();
                        loading = false;
                        page++;
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorDialogFragment.newInstance("店舗一覧を取得できませんでした", error).showIn(getActivity().getSupportFragmentManager());
                loading = false;
            }
        }, page, latestFiltering ? LoginStore.getLoginUser(getActivity()) : null
        );
        request.setTag(RegisteredStoreFragment.class.getName());
        // Set before queueing, so further scroll callbacks return early.
        loading = true;
        CafeSnapApplication.getRequestQueue().add(request);
    }

    /**
     * Required by the interface; paging is driven only by onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
}
