/*
 * Loads the zones of the region it is given and lists them under a header row for the whole
 * region, then turns a tap into a SearchCondition holding one zone or every loaded zone and starts
 * the result screen with it. The zone request is tagged with the class name so onDestroy can
 * cancel it. The progress dialog is shown while the request runs and is dismissed on success, on
 * error and on destroy.
 */
package jp.co.zennoro.cafesnap.activity.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.api.SummaryListResponse;
import jp.co.zennoro.cafesnap.api.model.CountedItem;
import jp.co.zennoro.cafesnap.request.ZoneRequest;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;
import jp.co.zennoro.cafesnap.util.ViewUtils;
import jp.co.zennoro.cafesnap.view.adapter.entities.SearchMenuAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * Second step of the area search. It lists the zones of the region passed as "search.item"; a
 * header row above them searches the whole region. A tap opens SearchResultActivity with the
 * chosen zones.
 */
public class SearchZoneActivity extends BasePermissionActivity
        implements AdapterView.OnItemClickListener {

    private ListView listView;

    /**
     * Not cancelable, so the screen stays blocked until the zone request answers or fails.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        listView = (ListView) findViewById(R.id.list_search_list);
        listView.setOnItemClickListener(this);

        final Context context = this;

        // SearchRegionActivity puts the tapped region (a GroupedItem) under "search.item".
        final CountedItem region = (CountedItem) getIntent().getSerializableExtra("search.item");
        setTitle(region.getName());

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("取得中...");
        progressDialog.setCancelable(false);

        // The callbacks close over context and listView; Volley does not deliver them for a
        // request cancelled by tag in onDestroy.
        Request<JSONObject> r = new ZoneRequest(
                region.getId(), new Response.Listener<SummaryListResponse>() {
            @Override
            public void onResponse(SummaryListResponse response) {
                List<CountedItem> zones = response.getRecords();
                SearchMenuAdapter adapter = new SearchMenuAdapter(context, zones);
                // The header was added in onCreate before this call, so getAdapter() returns a
                // wrapper in which position 0 is the header row and the zones follow it.
                listView.setAdapter(adapter);
                progressDialog.dismiss();
            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                showError(error);
            }});
        // The tag is the same class name onDestroy cancels by.
        r.setTag(SearchZoneActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(r);
        progressDialog.show();

        // 一覧に含まれない「全体」項目を先頭に配置する
        LinearLayout header = (LinearLayout) getLayoutInflater().inflate(
                R.layout.list_item_search, null);
        TextView txtName = (TextView) header.findViewById(R.id.txt_search_name);
        // The header shows the region's own name with 全体 appended and the region's own count, not
        // a sum over the zones.
        txtName.setText(region.getName() + "全体");
        TextView txtCount = (TextView) header.findViewById(R.id.txt_search_count);
        txtCount.setText(String.valueOf(region.getCount()));
        // The height is fixed at 50dp converted to pixels; a ListView child needs
        // AbsListView.LayoutParams.
        header.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                ViewUtils.dpToPx(getApplicationContext(), 50)));
        // Added with no data object, so the wrapping adapter's getItem returns null for this row,
        // which onItemClick reads as the whole region.
        listView.addHeaderView(header);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag keeps a pending zone reply from touching this destroyed screen;
        // dismiss also closes the dialog if the request was still running.
        CafeSnapApplication.getRequestQueue().cancelAll(SearchZoneActivity.class.getName());
        progressDialog.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The header row has no item, so null means the whole region: every zone is searched.
        CountedItem zone = (CountedItem) listView.getAdapter().getItem(position);

        // Zones go into the zone list, which StoreSearchRequest sends as "zones[]" and
        // which make SearchResultActivity show the map/list tabs.
        SearchCondition condition = new SearchCondition();
        if (zone == null) {
            // getCount includes the header. For example, 3 zones give a count of 4, with positions
            // 1 to 3 holding the zones.
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                CountedItem current = (CountedItem) listView.getAdapter().getItem(i);
                // Position 0 is the header and yields null, so it is skipped.
                if (current != null) {
                    condition.addZone(current);
                }
            }
        } else {
            condition.addZone(zone);
        }

        // The condition travels as a Serializable extra under search.condition.
        Intent intent = new Intent(this, SearchResultActivity.class);
        intent.putExtra("search.condition", condition);
        startActivity(intent);
    }

    private void showError(VolleyError error) {
        ErrorDialogFragment
                .newInstance("情報の取得に失敗しました。", error)
                .showIn(getSupportFragmentManager());
    }
}
