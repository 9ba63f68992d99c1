/*
 * Loads one cafe's menu into a list with sticky category headers. onCreate reads the cafe id,
 * shows a blocking spinner and sends a tagged request whose success fills the list through a
 * SectionedMenuAdapter. onDestroy cancels that request and dismisses the spinner, and onResume
 * records a screen view.
 */
package jp.co.zennoro.cafesnap.activity.store;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.api.MenuPage;
import jp.co.zennoro.cafesnap.request.StoreMenusRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.view.adapter.entities.CategoryItem;
import jp.co.zennoro.cafesnap.view.adapter.SectionedMenuAdapter;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StoreMenusActivity extends BasePermissionActivity {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_menu);
        // Defaults to 0 when the extra is missing, and that id is still requested.
        final int cafeId = getIntent().getIntExtra("cafe.id", 0);
        final StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.list_menu);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so both callbacks and onDestroy dismiss it. On error the list stays
        // empty and no message is shown.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("読み込み中……");
        progressDialog.show();

        final Request<JSONObject> request = new StoreMenusRequest(cafeId, new Response.Listener<MenuPage>() {
            @Override
            public void onResponse(MenuPage response) {
                // A new adapter is built from the reply's category items and replaces whatever
                // adapter the list had.
                final ArrayList<CategoryItem> itemList = response.getMenus();
                SectionedMenuAdapter adapter = new SectionedMenuAdapter(StoreMenusActivity.this, itemList);
                listView.setAdapter(adapter);
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                progressDialog.dismiss();
            }
        });
        request.setTag(StoreMenusActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag keeps the callbacks from touching the list after destroy. Dismissing
        // the spinner keeps its window from outliving the activity.
        CafeSnapApplication.getRequestQueue().cancelAll(StoreMenusActivity.class.getName());
        progressDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_store_menus, this);
    }
}
