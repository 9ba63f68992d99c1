/*
 * Shows a cafe's contributions in a grid and loads them from the server in pages through
 * ContributionListRequest. onCreateView reads the arguments and starts the first load through
 * loadContributions. The scroll listener fetches the next page when the last item comes into view,
 * and onRefresh reloads the first page on a swipe. The state they share is lastId, which each page
 * response sets to its final contribution id and which the next scroll request sends, plus
 * totalCount and the loading flag, which stop paging once all items are shown or while a request
 * is pending. Every request carries the class name as its tag, so onDestroy can cancel them.
 */
package jp.co.zennoro.cafesnap.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.ItemPage;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.request.ContributionListRequest;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.adapter.ContributionAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class ContributionsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ErrorCallback {

    private static final String ARG_CAFE_ID = "cafe_id";
    private static final String ARG_CONTRIBUTION_ID = "contribution_id";

    private int cafeId;
    /**
     * The contribution-id argument plus one, as a string, e.g. an argument of 41 gives "42". The
     * initial load and every refresh send it in the position where paging sends lastId.
     */
    private String contributionId;
    /**
     * Total reported by the latest first-page response. Paging stops when the adapter holds
     * exactly this many items.
     */
    private int totalCount;
    /**
     * Id of the last contribution received, as a string. The next scroll-triggered request sends
     * it.
     */
    private String lastId;
    /**
     * True while the first load or a paging request is in flight. onRefresh neither checks nor
     * sets it.
     */
    private boolean loading;

    /**
     * Id of the logged-in user, or null when LoginStore has none. It is read again before the
     * first load and before each refresh.
     */
    private String loginUserId;
    private ContributionAdapter adapter;
    private ContentLoadingProgressBar progressBar;
    private GridLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    /**
     * Stores both ids as ints in the arguments, which onCreateView reads. The contribution id is
     * incremented only when it is read there.
     */
    public static ContributionsFragment newInstance(int cafeId, int contributionId) {
        ContributionsFragment fragment = new ContributionsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CAFE_ID, cafeId);
        args.putInt(ARG_CONTRIBUTION_ID, contributionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reached through ErrorCallback from the adapter, which gets this fragment when it is created.
     */
    @Override
    public void onError(VolleyError error) {
        showError("通信に失敗しました", error);
    }

    /**
     * Logs the Volley message, then shows it in an ErrorDialogFragment through the fragment
     * manager.
     */
    private void showError(String message, VolleyError error) {
        Logger.logError("ERROR: " + error.getMessage());
        ErrorDialogFragment.newInstance(message, error).showIn(getFragmentManager());
    }

    public ContributionsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contributions, container, false);
        refreshLayout = rootView.findViewById(R.id.refresh_store_contributions);
        refreshLayout.setOnRefreshListener(this);
        progressBar = rootView.findViewById(R.id.progressbar);
        recyclerView = rootView.findViewById(R.id.recycler_contributions);
        recyclerView.setHasFixedSize(true);
        // The column count comes from an integer resource, so it can differ between resource
        // configurations.
        layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_grid_rows));
        recyclerView.setLayoutManager(layoutManager);
        cafeId = getArguments().getInt(ARG_CAFE_ID);
        contributionId = Integer.toString(getArguments().getInt(ARG_CONTRIBUTION_ID) + 1);
        LoginStore.LoginUser user = LoginStore.getLoginUser(getActivity());
        if (user != null) {
            loginUserId = user.getUserId();
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Upward scrolls never trigger paging.
                if (dy < 0) {
                    return;
                }
                // 末尾までスクロールしたら次のページを読み込む
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // Proceeds only when the last adapter position is on screen, e.g. 6 children
                // starting at position 14 of 20 gives 14 + 6 = 20.
                if (visibleItemCount + firstVisibleItem != totalItemCount) {
                    return;
                }
                // A null adapter means the first load has not filled the list yet. An adapter
                // count equal to totalCount means every item is already shown.
                if (adapter == null || adapter.getItemCount() == totalCount) {
                    return;
                }
                // Allows only one paging or initial request at a time.
                if (loading) {

                    return;
                }

                com.android.volley.Request<JSONObject> request = new ContributionListRequest(
                        cafeId, null, lastId, loginUserId, new com.android.volley.Response.Listener<ItemPage>() {
                    @Override
                    public void onResponse(ItemPage response) {
                        // This local lastId shadows the field, so the loop tracks the last id here
                        // and the field is written through ContributionsFragment.this afterwards.
                        int lastId = 0;
                        for (Contribution contribution : response.getRecords()) {
                            adapter.addItem(contribution);
                            lastId = contribution.getContributionId();
                        }
                        ContributionsFragment.this.lastId = Integer.toString(lastId);
                        loading = false;

                        CafeSnapApplication.trackEvent(
                                "ページング",
                                "");
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError("投稿を取得できませんでした。", error);
                        loading = false;
                    }
                });
                request.setTag(ContributionsFragment.class.getName());
                CafeSnapApplication.getRequestQueue().add(request);
                // Marked as loading once queued; the success and error callbacks above both clear
                // the flag.
                loading = true;

            }
        });
        loadContributions();
        return rootView;
    }

    /**
     * Skipped when an adapter already exists or a request is pending.
     */
    private void loadContributions() {
        if (adapter != null) {
            return;
        }
        if (loading) {
            return;
        }
        LoginStore.LoginUser user = LoginStore.getLoginUser(getActivity());
        if (user != null) {
            loginUserId = user.getUserId();
        }
        // Replaces the cafe id from the arguments with the hosting activity's "cafe.id" extra, or
        // 0 when the extra is missing. Later paging and refresh requests use this value.
        cafeId = getActivity().getIntent().getIntExtra("cafe.id", 0);
        com.android.volley.Request<JSONObject> request = new ContributionListRequest(
                cafeId, null, contributionId, loginUserId, new com.android.volley.Response.Listener<ItemPage>() {
            @Override
            public void onResponse(ItemPage response) {
                progressBar.hide();
                List<Contribution> items = response.getRecords();
                totalCount = response.getTotal();
                // An empty first page leaves the adapter null. That keeps scroll paging off and
                // lets a later loadContributions call try again.
                if (items.size() > 0) {
                    lastId = Integer.toString(items.get(items.size() - 1).getContributionId());
                    // This fragment is passed to the adapter as its ErrorCallback.
                    adapter = new ContributionAdapter(getActivity(), items, ContributionsFragment.this);
                    recyclerView.setAdapter(adapter);
                }
                loading = false;
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.hide();
                loading = false;
                showError("投稿を取得できませんでした。", error);
            }
        });
        request.setTag(ContributionsFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        loading = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every pending request tagged with this class name; the initial, paging and
        // refresh requests all use that tag.
        CafeSnapApplication.getRequestQueue().cancelAll(ContributionsFragment.class.getName());
    }

    /**
     * Swipe-to-refresh handler. It reloads the first page from contributionId and replaces the
     * adapter's items, or creates the adapter if the first load produced none.
     */
    @Override
    public void onRefresh() {

        CafeSnapApplication.trackEvent("ページ更新", "");

        LoginStore.LoginUser user = LoginStore.getLoginUser(getActivity());
        if (user != null) {
            loginUserId = user.getUserId();
        }

        com.android.volley.Request<JSONObject> request = new ContributionListRequest(
                cafeId, null, contributionId, loginUserId, new com.android.volley.Response.Listener<ItemPage>() {
            @Override
            public void onResponse(ItemPage response) {
                List<Contribution> items = response.getRecords();
                totalCount = response.getTotal();
                // On an empty response the current list is left as it is.
                if (items.size() > 0) {
                    lastId = Integer.toString(items.get(items.size() - 1).getContributionId());
                    if (adapter == null) {
                        adapter = new ContributionAdapter(getActivity(), items, ContributionsFragment.this);
                        recyclerView.setAdapter(adapter);
                    } else {
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                }
                // The refresh spinner is stopped on both success and failure.
                refreshLayout.setRefreshing(false);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError("投稿を取得できませんでした。", error);
                refreshLayout.setRefreshing(false);
            }
        });
        request.setTag(ContributionsFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }
}
