/*
 * Shows the logged-in user's personal notices in a list with pull-to-refresh. onBecomeVisible
 * loads only while no list has been shown and no load is pending, and onRefresh reloads whenever
 * the user is logged in. Both paths send a PersonalNotificationRequest tagged with this class
 * name. A nonzero total replaces the adapter, hides the empty text and records the items as shown
 * through InfoReadStatus, while a total of zero shows the empty text. Errors are logged and shown
 * in a dialog. The loading flag is shared by both paths, and tagged requests are cancelled in
 * onDestroy.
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

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.request.PersonalNotificationRequest;
import jp.co.zennoro.cafesnap.api.ShopListPage;
import jp.co.zennoro.cafesnap.api.model.ActivityItem;
import jp.co.zennoro.cafesnap.fragment.LazyLoadFragment;
import jp.co.zennoro.cafesnap.util.InfoReadStatus;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.adapter.InformationAdapter;
import jp.co.zennoro.cafesnap.view.decoration.DividerItemDecoration;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

public class AnnouncementFragment extends LazyLoadFragment implements SwipeRefreshLayout.OnRefreshListener {
    private InformationAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;
    private ContentLoadingProgressBar progressBar;

    /**
     * Set after a request is queued and cleared in every callback of both paths; only
     * onBecomeVisible checks it.
     */
    private boolean loading = false;

    @Override
    protected void onBecomeVisible() {
        // The adapter is only created for a nonzero total, so after an empty result it stays null
        // and the next becoming-visible requests again.
        if (adapter != null || loading) {
            return;
        }

        if (!LoginStore.isLoggedIn(getActivity())) {
            return;
        }

        final PersonalNotificationRequest request = new PersonalNotificationRequest(LoginStore.getLoginUser(getActivity()).getUserId(), new Response.Listener<ShopListPage>() {
            @Override
            public void onResponse(ShopListPage page) {
                // Only this first-load path hides the progress bar; refreshes use the
                // SwipeRefreshLayout's own indicator instead.
                progressBar.hide();
                loading = false;

                // Decided by the page's total rather than by the size of the notice list.
                if (page.getTotal() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }

                ArrayList<ActivityItem> items = page.getNotices();
                emptyView.setVisibility(View.GONE);
                // Passes 1 as the third argument; InformationFragment passes 2 for its list.
                adapter = new InformationAdapter(getActivity(), items, 1);
                recyclerView.setAdapter(adapter);
                // Records the displayed notices as shown once they are attached to the list.
                InfoReadStatus.markInfosShown(getActivity(), items);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                progressBar.hide();
                loading = false;
                Logger.logError("ERROR: " + error.getMessage());
                ErrorDialogFragment.newInstance("お知らせを取得できませんでした。", error).showIn(getActivity().getSupportFragmentManager());
            }
        });

        request.setTag(AnnouncementFragment.class.getName());

        CafeSnapApplication
                .getRequestQueue()
                .add(request);

        // Set only after the request has been queued; the callbacks clear it when they run later.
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
        // Pulling the list down calls onRefresh on this fragment.
        swipeRefresh.setOnRefreshListener(this);

        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progressbar);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tagged requests from either path are cancelled only when the fragment itself is
        // destroyed, not when just its view is.
        CafeSnapApplication.getRequestQueue().cancelAll(AnnouncementFragment.class.getName());
    }

    @Override
    public void onRefresh() {
        // Reports the refresh through trackEvent with an empty second argument, before the request
        // is built.
        CafeSnapApplication.trackEvent("ページ更新", "");
        // Like onBecomeVisible, a logged-out user gets no request.
        if (!LoginStore.isLoggedIn(getActivity())) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        // Sent even if a request is already pending; a successful response replaces the adapter.
        final PersonalNotificationRequest request = new PersonalNotificationRequest(LoginStore.getLoginUser(getActivity()).getUserId(), new Response.Listener<ShopListPage>() {
            @Override
            public void onResponse(ShopListPage page) {
                loading = false;

                // If a list was shown before, its adapter stays attached while the empty text is
                // made visible.
                if (page.getTotal() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                    return;
                }

                ArrayList<ActivityItem> items = page.getNotices();
                emptyView.setVisibility(View.GONE);
                adapter = new InformationAdapter(getActivity(), items, 1);
                recyclerView.setAdapter(adapter);
                InfoReadStatus.markInfosShown(getActivity(), items);
                // Every outcome, including the zero-total and error branches, stops the refresh
                // spinner.
                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                loading = false;

                Logger.logError("ERROR: " + error.getMessage());
                ErrorDialogFragment.newInstance("お知らせを取得できませんでした。", error).showIn(getActivity().getSupportFragmentManager());
                swipeRefresh.setRefreshing(false);
            }
        });

        request.setTag(AnnouncementFragment.class.getName());

        CafeSnapApplication
                .getRequestQueue()
                .add(request);

        // Set after queuing, as in onBecomeVisible, although this path never reads the flag
        // itself.
        loading = true;
    }
}
