/*
 * Shows a grid of contributions tagged with one hash tag and loads more pages from the server as
 * the user scrolls. onCreate reads the tag name and an optional starting contribution id from the
 * Intent, then sends a first ContributionListRequest. If that request returns records, onCreate
 * builds the ContributionAdapter. The scroll listener then sends further requests starting from
 * lastContributionId and appends each returned item. The two request callbacks and the scroll
 * listener share lastContributionId, totalCount and loadingMore, and loadingMore keeps at most one
 * request in flight. Every request is tagged with the class name so onDestroy can cancel it.
 */
package jp.co.zennoro.cafesnap.activity.hashtag;

import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.request.ContributionListRequest;
import jp.co.zennoro.cafesnap.api.ItemPage;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.fragment.ErrorCallback;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;
import jp.co.zennoro.cafesnap.view.adapter.ContributionAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class HashTagFilteredListContributionsActivity extends BasePermissionActivity implements ErrorCallback {

    private RecyclerView recyclerView;
    private ContributionAdapter contributionAdapter;
    private String hashTagName;
    private String userId;
    /**
     * Cursor passed to every request; after each response it holds the id of the last record
     * received, so the next page continues after it.
     */
    private int lastContributionId;
    /**
     * True from the moment a request is queued until its listener or error listener runs; the
     * scroll listener sends nothing while it is set.
     */
    private boolean loadingMore;
    /**
     * Total reported by the first-page response; paging stops once the adapter holds this many
     * items.
     */
    private int totalCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hash_tag_filtered_list_contributions);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_contributions);
        recyclerView.setHasFixedSize(true);
        // The column count comes from an integer resource, so it can differ between screen
        // configurations.
        recyclerView.setLayoutManager(new GridLayoutManager(HashTagFilteredListContributionsActivity.this, getResources().getInteger(R.integer.store_grid_rows)));

        hashTagName = getIntent().getStringExtra("hash.tag.name");
        lastContributionId = getIntent().getIntExtra("contribution.id", 0);
        // A positive starting id is raised by one before the first request, so 120 becomes 121,
        // while the default 0 is passed unchanged.
        if (lastContributionId > 0) {
            lastContributionId++;
        }
        setTitle("#" + hashTagName);
        // userId stays null for a logged-out user and is sent as null in every request.
        if (LoginStore.isLoggedIn(getApplicationContext())) {
            LoginUser loginUser = LoginStore.getLoginUser(getApplicationContext());
            userId = loginUser.getUserId();
        }

        Request<JSONObject> request = new ContributionListRequest(userId,
                lastContributionId, hashTagName, new Response.Listener<ItemPage>() {
            @Override
            public void onResponse(ItemPage response) {
                List<Contribution> contributions = response.getRecords();
                totalCount = response.getTotal();
                // If the first page is empty, no adapter is set, so the scroll listener returns at
                // its first check and no further pages are ever requested.
                if (contributions.size() > 0) {
                    lastContributionId = contributions.get(contributions.size() - 1).getContributionId();

                    contributionAdapter = new ContributionAdapter(HashTagFilteredListContributionsActivity.this, contributions, HashTagFilteredListContributionsActivity.this);
                    recyclerView.setAdapter(contributionAdapter);
                }
                loadingMore = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingMore = false;
            }
        });
        request.setTag(HashTagFilteredListContributionsActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        // Set after queuing; Volley delivers responses on the main thread, so the callbacks that
        // clear it cannot run before this line.
        loadingMore = true;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (contributionAdapter == null) return;
                // For example, with 40 items shown of a total of 40, paging stops here.
                if (contributionAdapter.getItemCount() >= totalCount) return;
                if (loadingMore) return;

                // Load the next page once the list is scrolled to within a few items of its end
                int visibleItemCount = recyclerView.getChildCount();
                // Holds the adapter's item count minus the number of child views on screen,
                // roughly the first visible position once the list is scrolled to its end.
                int firstVisibleItem = recyclerView.getLayoutManager().getItemCount() - visibleItemCount;
                int firstVisibleItemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int omitRange = 5;
                // Continues only when the first visible position is within 5 of that value; 60
                // items with 12 on screen gives 48, so loading starts when the first visible
                // position reaches 43.
                if (firstVisibleItem > firstVisibleItemPosition + omitRange) return;

                Request<JSONObject> request = new ContributionListRequest(userId,
                        lastContributionId, hashTagName, new Response.Listener<ItemPage>() {
                    @Override
                    public void onResponse(ItemPage response) {
                        List<Contribution> contributions = response.getRecords();
                        // Each appended item moves the cursor forward, so after the loop it points
                        // at the last record of this page.
                        for (Contribution item : contributions) {
                            contributionAdapter.addItem(item);
                            lastContributionId = item.getContributionId();
                        }
                        if (contributions.size() > 0) {
                            int startIndex = contributionAdapter.getItemCount() - contributions.size() - 1;
                            contributionAdapter.notifyItemRangeChanged(startIndex, contributions.size());
                        }
                        loadingMore = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingMore = false;
                    }
                });
                request.setTag(HashTagFilteredListContributionsActivity.class.getName());
                CafeSnapApplication.getRequestQueue().add(request);
                loadingMore = true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_hash_tag_filtered_list_contributions, HashTagFilteredListContributionsActivity.this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling by tag stops pending page callbacks from touching the adapter and views of a
        // destroyed screen.
        CafeSnapApplication.getRequestQueue().cancelAll(HashTagFilteredListContributionsActivity.class.getName());
        super.onDestroy();
    }

    @Override
    public void onError(VolleyError error) {
        // Called when the adapter reports a failure through ErrorCallback; shows a fixed message
        // with the error details in a dialog.
        String message = "通信に失敗しました";
        ErrorDialogFragment.newInstance(message, error).showIn(getSupportFragmentManager());
    }
}
