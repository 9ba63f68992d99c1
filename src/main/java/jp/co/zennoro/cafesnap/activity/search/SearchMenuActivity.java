/*
 * Shows the menus of one category, passed in as the "search.item" extra, and turns a tap into a
 * menu search. onCreate titles the screen with the category and shows a blocking progress dialog.
 * It then queues a tagged MenuDetailRequest and adds an "all" header row that carries the
 * category's own count; the response later fills the list through a SearchMenuAdapter. Tapping a
 * menu, or tapping the header to choose every loaded menu, builds a SearchCondition in startSearch
 * and opens SearchResultActivity. onDestroy cancels the tagged request and dismisses the dialog.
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
import jp.co.zennoro.cafesnap.request.MenuDetailRequest;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.ViewUtils;
import jp.co.zennoro.cafesnap.view.adapter.entities.SearchMenuAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class SearchMenuActivity extends BasePermissionActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Category name followed by 全て, built in onCreate; when the header is tapped, startSearch
     * reuses it as the menu label, the page title and the event name.
     */
    private String allLabel;

    private ListView listView;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        listView = (ListView) findViewById(R.id.list_search_list);
        listView.setOnItemClickListener(this);

        final Context context = this;

        Intent intent = getIntent();
        // Required extra: its id selects which menus to fetch, and its name and count label the
        // screen and the header row.
        final CountedItem category = (CountedItem) intent.getSerializableExtra("search.item");
        setTitle(category.getName());

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("取得中...");
        progressDialog.setCancelable(false);

        Request<JSONObject> r = new MenuDetailRequest(
                category.getId(), new Response.Listener<SummaryListResponse>() {
            @Override
            public void onResponse(SummaryListResponse response) {
                List<CountedItem> menus = response.getRecords();
                SearchMenuAdapter adapter = new SearchMenuAdapter(context, menus);
                // The adapter arrives after the header was added in onCreate, so the list shows
                // the header at position 0 and the menus from position 1.
                listView.setAdapter(adapter);
                progressDialog.dismiss();
            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                showError(error);
            }});
        // The class-name tag is what onDestroy passes to cancelAll.
        r.setTag(SearchMenuActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(r);
        // The dialog is not cancelable, so it stays up until a callback or onDestroy dismisses
        // it.
        progressDialog.show();

        allLabel = category.getName() + "全て";
        LinearLayout header = (LinearLayout) getLayoutInflater().inflate(
                R.layout.list_item_search, null);
        TextView txtName = (TextView) header.findViewById(R.id.txt_search_name);
        txtName.setText(allLabel);
        TextView txtCount = (TextView) header.findViewById(R.id.txt_search_count);
        txtCount.setText(String.valueOf(category.getCount()));
        // A header row needs AbsListView layout params; the height is fixed at 50dp, converted to
        // pixels for the device density.
        header.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                ViewUtils.dpToPx(getApplicationContext(), 50)));
        // Added without data, so the list's adapter returns null for this row; onItemClick and
        // startSearch rely on that null to recognise the header.
        listView.addHeaderView(header);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag keeps the response and error listeners from running against a
        // destroyed screen.
        CafeSnapApplication.getRequestQueue().cancelAll(SearchMenuActivity.class.getName());
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // listView.getAdapter() is the header-wrapping adapter, so position counts the header:
        // position 0 gives null and position 1 gives the first menu. Reading from the
        // SearchMenuAdapter directly would shift every item by one.
        CountedItem item = (CountedItem) listView.getAdapter().getItem(position);
        startSearch(item);
    }

    private void startSearch(CountedItem item) {
        SearchCondition condition = new SearchCondition();

        String name;
        // Null means the "all" header was tapped, so every menu in the list is added as a
        // menu. The null check skips the header row itself.
        if (item == null) {
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                CountedItem current = (CountedItem) listView.getAdapter().getItem(i);
                if (current != null) {
                    condition.addMenu(current);
                }
            }
            // The display label is stored as the menu label and forwarded as "page.title".
            condition.setMenuLabel(allLabel);
            name = allLabel;
        } else {
            condition.addMenu(item);
            condition.setMenuLabel(item.getName());
            name = item.getName();
        }

        // In both branches name equals the stored menu label, so the event name and the page title
        // match.
        CafeSnapApplication.trackEvent("メニュー検索を実行", name);
        Intent intent = new Intent(this, SearchResultActivity.class);
        intent.putExtra("page.title", condition.getMenuLabel());
        intent.putExtra("search.condition", condition);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_search_menu, this);
    }

    private void showError(VolleyError error) {
        ErrorDialogFragment
                .newInstance("情報の取得に失敗しました。", error)
                .showIn(getSupportFragmentManager());
    }
}
