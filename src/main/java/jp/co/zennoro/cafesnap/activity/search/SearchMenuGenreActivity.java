/*
 * Fetches the list of menu genres, which needs no input, and starts the genre, category and menu
 * drill-down by opening SearchMenuCategoryActivity for the tapped genre. A tagged MenuGenreRequest
 * is queued behind a non-cancelable progress dialog. Its response stores the records in genres and
 * fills the list through a SearchMenuAdapter; an error closes the dialog and shows an error
 * dialog. onDestroy cancels the tagged request and dismisses the dialog.
 */
package jp.co.zennoro.cafesnap.activity.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.api.SummaryListResponse;
import jp.co.zennoro.cafesnap.api.model.CountedItem;
import jp.co.zennoro.cafesnap.request.MenuGenreRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.view.adapter.entities.SearchMenuAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class SearchMenuGenreActivity extends BasePermissionActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Set only by the response listener; list positions match indexes here one to one, since no
     * header is added.
     */
    private List<CountedItem> genres;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        final Context context = this;
        final ListView listView = (ListView) findViewById(R.id.list_search_list);
        listView.setOnItemClickListener(this);

        RequestQueue requestQueue = CafeSnapApplication.getRequestQueue();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("取得中...");
        progressDialog.setCancelable(false);

        Request<JSONObject> r = new MenuGenreRequest(
                new Response.Listener<SummaryListResponse>() {
            @Override
            public void onResponse(SummaryListResponse response) {
                // Kept in the field so onItemClick can map a tap position back to the genre item.
                genres = response.getRecords();
                SearchMenuAdapter adapter = new SearchMenuAdapter(context, genres);
                listView.setAdapter(adapter);
                progressDialog.dismiss();
            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                showError(error);
            }});
        r.setTag(SearchMenuGenreActivity.class.getName());
        requestQueue.add(r);
        // Not cancelable, so it stays up until a callback or onDestroy dismisses it.
        progressDialog.show();
   }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by the class-name tag keeps the listeners from running after destruction.
        CafeSnapApplication.getRequestQueue().cancelAll(SearchMenuGenreActivity.class.getName());
        progressDialog.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(this, SearchMenuCategoryActivity.class);
        // Passed under "search.item", which SearchMenuCategoryActivity needs for its id and its
        // title.
        intent.putExtra("search.item", genres.get(position));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_search_menu_genre, this);
    }

    private void showError(VolleyError error) {
        ErrorDialogFragment
                .newInstance("情報の取得に失敗しました。", error)
                .showIn(getSupportFragmentManager());
    }
}
