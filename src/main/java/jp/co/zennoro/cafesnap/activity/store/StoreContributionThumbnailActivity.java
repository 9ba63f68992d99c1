/*
 * Pages through a cafe's contribution images and feeds them to a ThumbnailFragment. That fragment
 * calls back here for refresh, load-more, item taps and view teardown. The shared state is a
 * loading flag, a lastId cursor, the server-reported total and the list built up so far.
 * loadContributions skips a call if a load is running or everything is already held. Its success
 * callback replaces or appends to the list and tells the fragment which range changed. Tapping a
 * thumbnail opens StoreContributionListActivity at that contribution.
 */
package jp.co.zennoro.cafesnap.activity.store;

import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.api.ShopSearchPage;
import jp.co.zennoro.cafesnap.api.model.JsonImageRef;
import jp.co.zennoro.cafesnap.request.ContributionImagesRequest;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.fragment.common.thumbnail.ThumbnailFragment;

import org.json.JSONObject;

public class StoreContributionThumbnailActivity extends BasePermissionActivity
        implements ThumbnailFragment.ThumbnailFragmentListener {

    private int cafeId = 0;
    private String cafeName = "";
    /**
     * True from sending a request until either callback runs, so load calls that overlap are
     * ignored.
     */
    private boolean loading = false;
    /**
     * Id of the last image received, sent as the paging cursor; onRefresh resets it to 0 before
     * reloading.
     */
    private int lastId = 0;
    /**
     * -1 means the total is unknown. A list size is never negative, so the first load always goes
     * ahead.
     */
    private int totalCount = -1;
    /**
     * The same list instance is handed to the fragment on every update.
     */
    private List<JsonImageRef> contributions = new ArrayList<>();

    private ThumbnailFragment contributionFragment;

    private void cancelRequests() {
        CafeSnapApplication.getRequestQueue().cancelAll(StoreContributionThumbnailActivity.class.getName());
    }

    private void loadContributions(final boolean refresh) {
        // A refresh asked for while a load-more is in flight is dropped too, not queued.
        if (loading) {
            return;
        }

        if (refresh) {
            // Resetting the total here stops the exhausted check below from blocking a reload.
            totalCount = -1;
        }

        // For example, with a total of 40 and 40 images held, no request is sent.
        if (totalCount == contributions.size()) {
            return;
        }

        loading = true;

        Request<JSONObject> request = new ContributionImagesRequest(cafeId, lastId,
                new Response.Listener<ShopSearchPage>() {
                    @Override
                    public void onResponse(ShopSearchPage response) {
                        loading = false;
                        contributionFragment.stopRefreshing();
                        totalCount = response.getTotal();
                        int currentCount = response.getImages().size();
                        // An empty page leaves the list and lastId unchanged and tells the
                        // fragment nothing; only totalCount is updated.
                        if (totalCount == 0 || currentCount == 0) {
                            return;
                        }
                        // The last image of this page becomes the cursor for the next load-more.
                        lastId = response.getImages().get(currentCount-1).getId();
                        // Example: with 20 held and a page of 20, an append gives fromIndex 20,
                        // itemCount 20 and 40 items. A refresh gives fromIndex 0 and itemCount 20.
                        int fromIndex = 0;
                        int itemCount = response.getImages().size();
                        if (refresh) {
                            contributions.clear();
                            contributions.addAll(response.getImages());
                        } else {
                            fromIndex = contributions.size();
                            contributions.addAll(response.getImages());
                        }
                        contributionFragment.showItems(contributions, refresh, fromIndex, itemCount);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logError(error.getMessage());
                        // Clearing the flag lets a later refresh or load-more try again after a
                        // failure.
                        loading = false;
                        contributionFragment.stopRefreshing();
                        contributionFragment.showError(error);

                    }
                });

        request.setTag(StoreContributionThumbnailActivity.class.getName());

        CafeSnapApplication.getRequestQueue().add(request);
    }

    /**
     * The cafe name is passed along so the list screen can use it as its title.
     */
    @Override
    public void onItemSelected(int contributionId) {
        // The tapped thumbnail's contribution id is passed on.
        StoreContributionListActivity.launch(StoreContributionThumbnailActivity.this, cafeId, cafeName, contributionId);
    }

    @Override
    public void onLoadMore() {
        this.loadContributions(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_contributions_thumbnail);

        this.cafeId = getIntent().getIntExtra("cafe.id", 0);
        // With no name extra, the "" default is overwritten with null.
        this.cafeName = getIntent().getStringExtra("cafe.name");

        // A new fragment is built on every onCreate and gets this activity as its listener
        // directly. replace swaps out any instance the manager restored.
        contributionFragment = new ThumbnailFragment();
        contributionFragment.setListener(this);

        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.container, contributionFragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled before teardown so their callbacks never reach the
        // fragment afterwards.
        cancelRequests();
        super.onDestroy();
    }

    @Override
    public void onViewDestroyed() {
        // Once the fragment's view is gone, cancelling keeps callbacks from calling stopRefreshing
        // or showItems on it.
        cancelRequests();
    }

    @Override
    public void onRefresh() {
        // The cursor goes back to 0 so the refresh starts from the first page rather than after
        // the last item held.
        lastId = 0;
        this.loadContributions(true);
    }
}
