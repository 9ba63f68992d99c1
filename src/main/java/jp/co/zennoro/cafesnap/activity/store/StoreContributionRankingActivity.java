/*
 * Fetches one cafe's contribution ranking from the network once, in onCreate, and shows it in a
 * RecyclerView. The request is built from the cafe id in the intent and the logged-in user. On
 * success the progress bar is hidden and an adapter is built from the returned records. On failure
 * the bar is hidden and an error dialog is shown. Every request carries the class-name tag, so
 * onDestroy can cancel any still in flight. Volley then does not deliver that request's callbacks
 * into a destroyed activity.
 */
package jp.co.zennoro.cafesnap.activity.store;

import android.os.Bundle;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.api.ItemListResponse;
import jp.co.zennoro.cafesnap.request.StoreRankingRequest;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.adapter.StoreContributionRankingAdapter;
import jp.co.zennoro.cafesnap.view.decoration.DividerItemDecoration;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class StoreContributionRankingActivity extends BasePermissionActivity {

    /**
     * Read from the intent in onCreate, defaulting to 0 when the extra is absent.
     */
    private int cafeId;
    private ContentLoadingProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Stays null until the success callback runs, and is assigned at most once because only one
     * request is sent.
     */
    private StoreContributionRankingAdapter adapter;

    /**
     * If the error has no message, string concatenation logs "ERROR: null". The dialog gets both
     * the caller's text prefix and the error itself.
     */
    private void showError(String prefix, VolleyError error) {
        Logger.logError("ERROR: " + error.getMessage());

        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(prefix, error);
        dialog.showIn(getSupportFragmentManager());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_contribution_ranking);

        this.cafeId = getIntent().getIntExtra("cafe.id", 0);
        this.progressBar = (ContentLoadingProgressBar) findViewById(R.id.progressbar);

        // The list is set up before the request is queued, so the response only has to attach an
        // adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_ranking);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        // This tells RecyclerView that item changes never resize the view itself, so it can skip a
        // full relayout on updates.
        recyclerView.setHasFixedSize(true);

        Request<JSONObject> request = new StoreRankingRequest(cafeId, LoginStore.getLoginUser(this),
                new Response.Listener<ItemListResponse>() {
                    @Override
                    public void onResponse(ItemListResponse response) {
                        // Both callbacks hide the progress bar, so it disappears whether the load
                        // succeeds or fails.
                        progressBar.hide();
                        // The outer-class reference is needed because a plain this here would be
                        // the anonymous listener.
                        adapter = new StoreContributionRankingAdapter(StoreContributionRankingActivity.this, response.getRecords());
                        recyclerView.setAdapter(adapter);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.hide();
                        // The fixed Japanese text becomes the dialog's message prefix.
                        showError("投稿が取得できませんでした", error);
                    }
                });

        // The tag must match the string passed to cancelAll in onDestroy, or the cancel will not
        // reach this request.
        request.setTag(StoreContributionRankingActivity.class.getName());

        CafeSnapApplication.getRequestQueue().add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CafeSnapApplication.getRequestQueue().cancelAll(StoreContributionRankingActivity.class.getName());
    }
}
