/*
 * Shows one user's contributions as a list that loads pages as it is scrolled. onCreate fetches
 * the first page from an optional starting id and only then creates the adapter. onScroll requests
 * the next page once the list nears its end, using the last contribution id seen as the cursor.
 * The loading flag stops overlapping requests, and totalCount stops paging once the adapter holds
 * that many items. onActivityResult writes edited comment and hashtags back into the item at the
 * returned index.
 */
package jp.co.zennoro.cafesnap.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.Serializable;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.api.ItemPage;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.request.ContributionListRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.adapter.ContributionListAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

public class ProfileContributionListActivity extends BasePermissionActivity implements Serializable, AbsListView.OnScrollListener, ErrorDialogFragment.RetryListener {

    /**
     * Stays null until a non-empty first page arrives; onScroll does nothing while it is null.
     */
    private ContributionListAdapter adapter;
    private ListView contributionList;
    private String userId;
    /**
     * Paging cursor: it starts from the "contribution.id" extra (0 meaning none), then becomes the
     * id of the last item of the most recent page.
     */
    private int lastContributionId;
    /**
     * Set only from the first page's response.
     */
    private int totalCount;
    private boolean loading;

    /**
     * A retry from the error dialog closes this screen instead of requesting again.
     */
    @Override
    public void onRetry() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK is treated as an edit, whatever the request code. The item's index
        // defaults to 0, and that item is changed in place and put back at the same position.
        if (resultCode == RESULT_OK) {
            final int index = data.getIntExtra("edit.contribution.index", 0);
            final Contribution newContribution = adapter.getItem(index);
            newContribution.setComment(data.getStringExtra("edit.contribution.message"));
            newContribution.setHashTags((List)data.getSerializableExtra("edit.contribution.hash.tags"));
            adapter.replaceItem(newContribution, index);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_contribution_list);

        userId = getIntent().getStringExtra("other.user.id");
        lastContributionId = getIntent().getIntExtra("contribution.id", 0);
        contributionList = (ListView)findViewById(R.id.list_contributions);
        contributionList.setOnScrollListener(this);
        final String otherUserId = LoginStore.isLoggedIn(getApplicationContext()) ? LoginStore.getLoginUser(getApplicationContext()).getUserId() : null;
        // A non-zero starting id is sent plus one, e.g. 120 becomes "121"; 0 sends null. Later
        // pages send the cursor unchanged.
        final ContributionListRequest request = new ContributionListRequest(userId, lastContributionId != 0 ? Integer.toString(lastContributionId + 1) : null, otherUserId, new Response.Listener<ItemPage>() {

            @Override
            public void onResponse(ItemPage response) {
                final List<Contribution> items = response.getRecords();
                // With an empty first page the adapter is never created, so scrolling never loads
                // more.
                if (items.size() == 0) {
                    loading = false;
                    return;
                }
                adapter = new ContributionListAdapter(ProfileContributionListActivity.this, items, null);
                contributionList.setAdapter(adapter);
                lastContributionId = items.get(items.size() - 1).getContributionId();
                totalCount = response.getTotal();
                loading = false;
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorDialogFragment
                        .newInstance("投稿を取得できませんでした", error)
                        .showIn(getSupportFragmentManager());
                loading = false;
            }
        });
        request.setTag(ProfileContributionListActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        // Volley delivers responses later on the main thread, so setting the flag after add still
        // comes before any callback clears it.
        loading = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This uses the same tag that was given to setTag on every page request.
        CafeSnapApplication.getRequestQueue().cancelAll(ProfileContributionListActivity.class.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_profile_contribution_list, this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //no op
    }

    @Override
    public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // Paging proceeds only with an adapter, no request in flight, and fewer items than
        // totalCount. For example, with a total of 40 and 40 items held, nothing more is
        // requested.
        if (adapter == null) {
            return;
        }
        if (loading) {
            return;
        }
        if (adapter.getCount() == totalCount) {
            return;
        }
        // 末尾まで残り5件以内になったら次を読み込む
        if (!(totalItemCount <= firstVisibleItem + visibleItemCount + 5)) {
            return;
        }

        final String otherUserId = LoginStore.isLoggedIn(getApplicationContext()) ? LoginStore.getLoginUser(getApplicationContext()).getUserId() : null;
        final ContributionListRequest request = new ContributionListRequest(userId, Integer.toString(lastContributionId), otherUserId, new Response.Listener<ItemPage>() {

            @Override
            public void onResponse(ItemPage response) {
                final List<Contribution> items = response.getRecords();
                if (items.size() == 0) {
                    return;
                }
                // New items are appended to the existing adapter rather than replacing it, which
                // keeps the scroll position.
                adapter.addAll(items);
                lastContributionId = items.get(items.size() - 1).getContributionId();
                loading = false;
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logError("ERROR: " + error.getMessage());
                ErrorDialogFragment.newInstance("投稿を取得できませんでした", error)
                        .showIn(getSupportFragmentManager());
                loading = false;
            }
        });
        request.setTag(ProfileContributionListActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        // This blocks further onScroll requests until this page's response or error arrives.
        loading = true;
    }

}
