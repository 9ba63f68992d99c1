/*
 * Shows a contribution list starting from the contribution id given in the arguments, paging
 * further in the ListView with the contribution id of the last loaded record as the cursor.
 * onCreateView reads the login user id and the selected area id once and sends the first
 * ContributionListRequest. onScroll reuses those values for each following page, with total and
 * loading controlling when it fetches. applyEditResult lets a caller pass an edit result intent in
 * to update one row, and onRetry pops the back stack from the error dialog.
 */
package jp.co.zennoro.cafesnap.fragment.contribution;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.api.ItemPage;
import jp.co.zennoro.cafesnap.request.ContributionListRequest;
import jp.co.zennoro.cafesnap.fragment.ErrorCallback;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.AreaPrefs;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.adapter.ContributionListAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * 投稿画面の表示で遷移された際に表示されるフラグメント
 * 一覧から選択した店舗、の投稿一覧が表示される.
 */
public class SingleContributionListFragment extends Fragment implements ErrorDialogFragment.RetryListener, AbsListView.OnScrollListener, ErrorCallback {
    private ListView listView;
    private ContributionListAdapter adapter;
    private int contributionId;
    private int total;
    private int lastId;
    /**
     * Stays empty when no user is logged in, and requests are sent with that empty id.
     */
    private String loginUserId = "";
    private boolean loading = false;
    /**
     * 地域のid
     */
    private int regionId;

    /**
     * The error is always logged, but the dialog is only shown while the fragment is still
     * attached to an activity.
     */
    private void showError(final String message, final VolleyError error) {
        Logger.logError("ERROR: " + error.getMessage());
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(message, error);
        if (getActivity() != null) {
            dialog.showIn(getActivity().getSupportFragmentManager());
        }
    }

    @Override
    public void onError(VolleyError error) {
        showError("通信に失敗しました", error);
    }

    @Override
    public void onRetry() {
        // Retry pops the top back-stack entry when there is one; with an empty back stack it does
        // nothing.
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack();

        }
    }

    /**
     * The intent must carry the row index (default 0), the edited message and the hash tags; the
     * matching adapter item is updated and then put back in place.
     */
    public void applyEditResult(Intent data) {
        int position = data.getIntExtra("edit.contribution.index", 0);
        Contribution contribution = adapter.getItem(position);
        contribution.setComment(data.getStringExtra("edit.contribution.message"));
        contribution.setHashTags((List) data.getSerializableExtra("edit.contribution.hash.tags"));
        adapter.replaceItem(contribution, position);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_single_contribution_list, container, false);
        Bundle extras = getArguments();
        // Without arguments, the bare layout is returned: no list is wired, no scroll listener is
        // set and nothing is fetched.
        if (extras == null) {
            return view;
        }
        listView = (ListView) view.findViewById(R.id.list_contributions);
        listView.setOnScrollListener(this);

        if (LoginStore.isLoggedIn(getContext())) {
            loginUserId = LoginStore.getLoginUser(getContext()).getUserId();
        }

        // The contribution id defaults to 0 when missing, and it fills the same request slot that
        // later pages use for lastId.
        contributionId = extras.getInt("contribution.id", 0);
        // Read from the selected area id in AreaPrefs and passed as the region id of the request.
        regionId = AreaPrefs.getSelectedAreaId(getContext());
        Request<JSONObject> request = new ContributionListRequest(loginUserId,
                contributionId,
                regionId,
                new Response.Listener<ItemPage>() {
                    @Override
                    public void onResponse(ItemPage itemPage) {
                        List<Contribution> contributions = itemPage.getRecords();
                        total = itemPage.getTotal();
                        // The cursor for the next page is the contribution id of the last record
                        // in this response.
                        lastId = contributions.get(contributions.size() - 1).getContributionId();
                        adapter = new ContributionListAdapter(getContext(), contributions, SingleContributionListFragment.this);
                        listView.setAdapter(adapter);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError("通信に失敗しました", error);
                    }
                });
        request.setTag(SingleContributionListFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels every pending request tagged with this class name when the fragment leaves its
        // activity.
        CafeSnapApplication.getRequestQueue().cancelAll(SingleContributionListFragment.class.getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to analytics each time the fragment resumes.
        AnalyticsLogger.trackScreen(R.string.screen_single_contribution_list, getActivity());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (adapter == null) {
            return;
        }
        // Loads only when the last row is on screen. For example, with 20 items, first visible 15
        // and 5 visible, 15 + 5 = 20 matches and a load starts.
        if (totalItemCount == firstVisibleItem + visibleItemCount) {
            // Stops once the loaded count reaches the server's total, or while a request is still
            // pending.
            if (adapter.getCount() == total) {
                return;
            }
            if (loading) {
                return;
            }
            Request<JSONObject> request = new ContributionListRequest(loginUserId,
                    lastId,
                    regionId,
                    new Response.Listener<ItemPage>() {
                        @Override
                        public void onResponse(ItemPage itemPage) {
                            List<Contribution> contributions = itemPage.getRecords();
                            // The cursor moves to the last new record before the records are
                            // appended to the adapter.
                            lastId = contributions.get(contributions.size() - 1).getContributionId();
                            adapter.addAll(contributions);
                            loading = false;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // loading is cleared before the dialog, so the next scroll to the end
                            // can try the same page again.
                            loading = false;
                            showError("通信に失敗しました", error);
                        }
                    });
            request.setTag(SingleContributionListFragment.class.getName());
            CafeSnapApplication.getRequestQueue().add(request);
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // ignore
    }
}
