/*
 * Lists regions grouped under sticky section headers and opens the zone list for a tapped region.
 * onCreate shows a non-cancelable progress dialog and queues a tagged RegionRequest. The response
 * keeps its GroupedItem records and shows them through a SearchAdapter; a failure shows an error
 * dialog. A region with no cafés opens a FirstCafeRegisterDialog instead of moving on, and any
 * other region is passed to SearchZoneActivity. onDestroy cancels the request and dismisses the
 * dialog.
 */
package jp.co.zennoro.cafesnap.activity.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.api.RecordListResponse;
import jp.co.zennoro.cafesnap.api.model.CountedItem;
import jp.co.zennoro.cafesnap.api.model.GroupedItem;
import jp.co.zennoro.cafesnap.request.RegionRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.view.adapter.SearchAdapter;
import jp.co.zennoro.cafesnap.view.dialog.FirstCafeRegisterDialog;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchRegionActivity extends BasePermissionActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Filled only by the response; onItemClick indexes it directly by list position.
     */
    private List<GroupedItem> regions;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_region);

        final Context context = this;
        final StickyListHeadersListView listView =
                (StickyListHeadersListView) findViewById(R.id.list_search_list);
        listView.setOnItemClickListener(this);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("取得中...");
        progressDialog.setCancelable(false);

        Request<JSONObject> regionsRequest = new RegionRequest(
                new Response.Listener<RecordListResponse>() {
                    @Override
                    public void onResponse(RecordListResponse response) {
                        regions = response.getRecords();
                        SearchAdapter adapter = new SearchAdapter(context, regions);
                        listView.setAdapter(adapter);
                        progressDialog.dismiss();
                    }}, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        showError(error);
                    }});
        // The class-name tag is what onDestroy passes to cancelAll.
        regionsRequest.setTag(SearchRegionActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(regionsRequest);
        // Not cancelable, so it stays up until a callback or onDestroy dismisses it.
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CafeSnapApplication.getRequestQueue().cancelAll(SearchRegionActivity.class.getName());
        progressDialog.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // GroupedItem is used here as a CountedItem, which gives access to the café count and lets
        // it travel as the "search.item" extra.
        CountedItem region = regions.get(position);

        // カフェが0件の地域ならモーダル表示
        int cafeCount = region.getCount();
        // Only an exact zero stops navigation; for example, a region with a count of 3 goes on to
        // SearchZoneActivity.
        if (cafeCount == 0) {
            FirstCafeRegisterDialog modalDialog = new FirstCafeRegisterDialog();
            // Shown through the framework fragment manager, with no tag, not through the support
            // manager used for error dialogs.
            modalDialog.show(getFragmentManager(), null);

            // Returning here keeps the zone screen from opening for an empty region.
            return;
        }

        Intent intent = new Intent(this, SearchZoneActivity.class);
        intent.putExtra("search.item", region);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_search_region, this);
    }

    private void showError(VolleyError error) {
        ErrorDialogFragment
                .newInstance("情報の取得に失敗しました。", error)
                .showIn(getSupportFragmentManager());
    }
}
