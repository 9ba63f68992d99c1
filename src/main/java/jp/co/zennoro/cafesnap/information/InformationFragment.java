/*
 * Shows the official notices in a list with pull-to-refresh, with no login check because the
 * request takes no user. onBecomeVisible loads only while no list has been shown and no load is
 * pending, and onRefresh reloads on every pull. Both paths send an OfficialNotificationRequest
 * tagged with this class name. A nonzero total installs a new InformationAdapter, hides the empty
 * text and records the items as shown through InfoReadStatus, while a total of zero shows the
 * empty text. Errors are logged and shown in a dialog, and onDestroy cancels any tagged request
 * still pending.
 */
package jp.co.zennoro.cafesnap.information;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.request.OfficialNotificationRequest;
import jp.co.zennoro.cafesnap.api.ShopTotalPage;
import jp.co.zennoro.cafesnap.api.model.ActivityItem;
import jp.co.zennoro.cafesnap.fragment.LazyLoadFragment;
import jp.co.zennoro.cafesnap.util.InfoReadStatus;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.adapter.InformationAdapter;
import jp.co.zennoro.cafesnap.view.decoration.DividerItemDecoration;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

public class InformationFragment extends LazyLoadFragment implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private InformationAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    private ContentLoadingProgressBar progressBar;

    /**
     * Raised after a request is queued and lowered in every callback; only onBecomeVisible
     * consults it.
     */
    private boolean loading = false;

    @Override
    protected void onBecomeVisible() {
        // The adapter only exists after a nonzero total, so an empty first result leaves it null
        // and the next becoming-visible tries again.
        if (adapter != null || loading) {
            return;
        }
        final OfficialNotificationRequest request = new OfficialNotificationRequest(new Response.Listener<ShopTotalPage>() {
            @Override
            public void onResponse(ShopTotalPage page) {
                // The progress bar is hidden only on this first-load path; refreshes rely on the
                // swipe indicator.
                progressBar.hide();
                loading = false;

                // The total reported by the page, not the size of the notice list, picks the empty
                // branch.
                if (page.getTotal() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }

                List<ActivityItem> items = page.getNotices();
                // Passes 2 as the third argument, where AnnouncementFragment passes 1.
                adapter = new InformationAdapter(getActivity(), items, 2);
                recyclerView.setAdapter(adapter);
                emptyView.setVisibility(View.GONE);
                // Marks the displayed notices as shown after they are attached.
                InfoReadStatus.markInfosShown(getActivity(), items);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                progressBar.hide();
                loading = false;
                Logger.logError("ERROR: " + error.getMessage());
                ErrorDialogFragment.newInstance("CafeSnapからのお知らせを取得できませんでした。", error).showIn(getActivity().getSupportFragmentManager());
            }
        });

        request.setTag(InformationFragment.class.getName());

        CafeSnapApplication
                .getRequestQueue()
                .add(request);

        // Raised only after queuing; the callbacks lower it when they run later.
        loading = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_list_information);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));

        emptyView = (TextView)view.findViewById(R.id.txt_empty_view);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh_information);
        // A pull-down gesture on the list calls onRefresh here.
        swipeRefresh.setOnRefreshListener(this);

        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progressbar);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tagged requests are cancelled only in onDestroy, so they can still complete while just
        // the view is destroyed.
        CafeSnapApplication.getRequestQueue().cancelAll(InformationFragment.class.getName());
    }

    @Override
    public void onRefresh() {
        // Unlike AnnouncementFragment, there is no login check and no analytics event, and a new
        // request is sent even when one is pending.
        final OfficialNotificationRequest request = new OfficialNotificationRequest(new Response.Listener<ShopTotalPage>() {
            @Override
            public void onResponse(ShopTotalPage page) {
                loading = false;

                // After an earlier non-empty result, the old adapter remains attached while the
                // empty text is made visible.
                if (page.getTotal() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                    return;
                }

                List<ActivityItem> items = page.getNotices();
                adapter = new InformationAdapter(getActivity(), items, 2);
                recyclerView.setAdapter(adapter);
                emptyView.setVisibility(View.GONE);
                InfoReadStatus.markInfosShown(getActivity(), items);
                // Every branch, including zero-total and error, ends the swipe spinner.
                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                loading = false;

                Logger.logError("ERROR: " + error.getMessage());
                ErrorDialogFragment.newInstance("CafeSnapからのお知らせを取得できませんでした。", error).showIn(getActivity().getSupportFragmentManager());
                swipeRefresh.setRefreshing(false);
            }
        });

        request.setTag(InformationFragment.class.getName());

        CafeSnapApplication
                .getRequestQueue()
                .add(request);

        // Mirrors onBecomeVisible, though this path never checks the flag before sending.
        loading = true;
    }
}
