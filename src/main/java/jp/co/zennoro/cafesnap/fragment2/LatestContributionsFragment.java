package jp.co.zennoro.cafesnap.fragment2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.PagedRecords;
import jp.co.zennoro.cafesnap.api.model.Notification;
import jp.co.zennoro.cafesnap.fragment.OfficialInformationFragment;
import jp.co.zennoro.cafesnap.fragment.contribution.SingleContributionListFragment;
import jp.co.zennoro.cafesnap.request.ContributionLatestRequest;
import jp.co.zennoro.cafesnap.view.adapter.ContributionGridAdapter2;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;
import jp.co.zennoro.cafesnap.view.decoration.MarginItemDecoration;

/**
 * Latest tab. It is not lazy: page one is requested in every onCreateView. It pages with
 * nextCursor, and refresh replaces the items.
 */
public class LatestContributionsFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, ContributionGridAdapter2.ContributionActionListener {

    public static LatestContributionsFragment newInstance() {
        LatestContributionsFragment fragment = new LatestContributionsFragment();
        return fragment;
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ContributionGridAdapter2 adapter;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * The contribution id of the last record received, used as the paging cursor.
     */
    private String nextCursor;
    /**
     * Set from getTotal(). Paging stops once getItemCount() equals it. After a failed first load it stays 0.
     */
    private int totalCount = 0;
    private int columnCount;
    private boolean loading = false;
    private ContributionLatestRequest pagingRequest;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_latest_contributions,
                container,
                false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_home_contributions);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_grid_home_contributions);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new MarginItemDecoration());

        columnCount = getResources().getInteger(R.integer.home_grid_rows);
        layoutManager = new StaggeredGridLayoutManager(columnCount,
                StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Unlike the other tabs, these requests are given no tag through setTag().
        ContributionLatestRequest request = new ContributionLatestRequest(null, new Response.Listener<PagedRecords>() {
            @Override
            public void onResponse(PagedRecords response) {
                List<Notification> records = response.getRecords();
                totalCount = response.getTotal();
                // Only a non-empty page moves the cursor.
                if (!records.isEmpty()) {
                    nextCursor = Integer.toString(records.get(records.size() - 1).getContributionId());
                }
                adapter = new ContributionGridAdapter2(getActivity(), records);
                recyclerView.setAdapter(adapter);
                adapter.setListener(LatestContributionsFragment.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An empty adapter is installed on failure, so scrollToTop and the paging check
                // still have an adapter to work with.
                adapter = new ContributionGridAdapter2(getActivity(), new ArrayList<Notification>());
                recyclerView.setAdapter(adapter);
                adapter.setListener(LatestContributionsFragment.this);
                showError(error);
            }
        });

        CafeSnapApplication.getRequestQueue().add(request);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward or zero scrolls can trigger paging.
                if (dy < 0) return;
                int visibleItemCount = recyclerView.getChildCount();
                int firstVisibleItems = layoutManager.getItemCount();
                // One slot per column. Only index 0 of what findFirstVisibleItemPositions returns is read.
                int[] first = new int[columnCount];
                // The 10 sets the margin at which the next page is requested. It is twice the 5
                // used by the follow timeline.
                if (firstVisibleItems < layoutManager.findFirstVisibleItemPositions(first)[0] + visibleItemCount + 10 && adapter != null) {
                    // 全部取得してるときは処理しない
                    if (adapter.getItemCount() == totalCount) return;
                    // 取得中も処理しない
                    if (loading) return;

                    ContributionLatestRequest request = new ContributionLatestRequest(nextCursor, new Response.Listener<PagedRecords>() {
                        @Override
                        public void onResponse(PagedRecords response) {
                            // Captured before appending, so notifyItemRangeInserted() receives the old count and the
                            // number of rows added.
                            int itemCount = adapter.getItemCount();
                            List<Notification> notifications = response.getRecords();
                            for (int i = 0; i < notifications.size(); i++) {
                                adapter.addItem(notifications.get(i));
                            }
                            // adapterのcongributionが更新されたことをアダプターに伝える
                            adapter.notifyItemRangeInserted(itemCount, notifications.size());
                            // As with the first page, only a non-empty page moves the cursor.
                            if (!notifications.isEmpty()) {
                                nextCursor = Integer.toString(notifications.get(notifications.size() - 1).getContributionId());
                            }
                            loading = false;
                            CafeSnapApplication.trackEvent("ページング", "新着投稿");
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showError(error);
                            loading = false;
                        }
                    });

                    CafeSnapApplication.getRequestQueue().add(request);
                    pagingRequest = request;
                    // Blocks further paging until either callback clears it.
                    loading = true;
                }
            }
        });

        return view;
    }

    private void showError(VolleyError error) {
        ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(
                "投稿を取得できませんでした。", error);
        // Callbacks can arrive after the fragment has left its activity, so the dialog is shown
        // only while attached.
        if (!isDetached() && getActivity() != null) {
            errorDialog.showIn(getFragmentManager());
        }
    }


    @Override
    public void onRefresh() {
        // There is no loading guard. The success path builds the adapter if the first page has
        // not yet done so.
        CafeSnapApplication.trackEvent("ページ更新", "");
        ContributionLatestRequest request =
                new ContributionLatestRequest(null, new Response.Listener<PagedRecords>() {
                    @Override
                    public void onResponse(PagedRecords response) {
                        // The refresh indicator is cleared in both callbacks.
                        swipeRefreshLayout.setRefreshing(false);
                        List<Notification> records = response.getRecords();
                        totalCount = response.getTotal();
                        if (pagingRequest != null) pagingRequest.cancel();
                        loading = false;
                        if (!records.isEmpty()) {
                            nextCursor = Integer.toString(records.get(records.size() - 1).getContributionId());
                        }
                        if (adapter == null) {
                            adapter = new ContributionGridAdapter2(getActivity(), records);
                            recyclerView.setAdapter(adapter);
                            adapter.setListener(LatestContributionsFragment.this);
                        } else {
                            adapter.setItems(records);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(error);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
        CafeSnapApplication.getRequestQueue().add(request);
    }

    public void scrollToTop() {
        if (adapter == null  || adapter.getItemCount() == 0) return;
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onItemSelected(int officialInfoId) {
        Bundle args = new Bundle();
        args.putInt("information.id", officialInfoId);
        OfficialInformationFragment fragment = new OfficialInformationFragment();
        fragment.setArguments(args);
        // Expands the shared app bar, then swaps content_frame through the activity's fragment
        // manager, with addToBackStack(null) before committing.
        AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appbar);
        appBarLayout.setExpanded(true);
        androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onCafeSelected(int contributionId) {
        Bundle args = new Bundle();
        args.putInt("contribution.id", contributionId + 1);
        SingleContributionListFragment fragment = new SingleContributionListFragment();
        fragment.setArguments(args);
        AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appbar);
        appBarLayout.setExpanded(true);
        androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Uses add() here, where onItemSelected uses replace() on the same container.
        transaction.add(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

}
