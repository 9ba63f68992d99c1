/*
 * Shows the menu items of one category, fetched by id, as a checkable list seeded with the
 * selection handed in by EditMenuActivity. Row taps toggle a checkbox and add or remove the item
 * id in selectedMenuIds. The register button returns the whole list as "menu.id" with RESULT_OK.
 * The list and the button appear only after the progress bar's fade-out ends, and a fetch error
 * leaves the button disabled, so no result is sent without a loaded list.
 */
package jp.co.zennoro.cafesnap.activity.store.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.api.MenuPage;
import jp.co.zennoro.cafesnap.request.MenuGetRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.view.adapter.entities.CategoryItem;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;
import jp.co.zennoro.cafesnap.view.adapter.MenuSelectAdapter;

import org.json.JSONObject;

public class SelectMenuActivity extends BasePermissionActivity implements
        AdapterView.OnItemClickListener,
        View.OnClickListener {

    private ListView menuList;
    /**
     * Starts as the caller's full selection, ids from other categories included, so the returned
     * list can replace the caller's wholesale.
     */
    private ArrayList<Integer> selectedMenuIds = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_menu);

        final ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) findViewById(R.id.progressbar);

        menuList = (ListView) findViewById(R.id.list_menu);
        menuList.setOnItemClickListener(this);
        final Button registerButton = (Button) findViewById(R.id.btn_register);
        registerButton.setOnClickListener(this);

        registerButton.setEnabled(false);

        // カテゴリIDを保存
        Intent intent = getIntent();
        // 0 when the extra is missing, and that 0 is still sent to MenuGetRequest.
        final Integer categoryId = intent.getIntExtra("category.id", 0);
        ArrayList<Integer> ids = intent.getIntegerArrayListExtra("menu.id");
        if (ids != null) {
            selectedMenuIds = ids;
        }

        // メニューリストを取得
        Request<JSONObject> request = new MenuGetRequest(categoryId, new Response.Listener<MenuPage>() {

            @Override
            public void onResponse(final MenuPage menuPage) {

                final Animation animation = AnimationUtils.loadAnimation(SelectMenuActivity.this, R.anim.anim_progressbar_fadeout);

                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        progressBar.setVisibility(View.GONE);
                        ArrayList<CategoryItem> menus = menuPage.getMenus();
                        MenuSelectAdapter adapter = new MenuSelectAdapter(SelectMenuActivity.this, menus, selectedMenuIds);
                        menuList.setAdapter(adapter);
                        registerButton.setEnabled(true);
                    }

                });

                progressBar.startAnimation(animation);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                ErrorDialogFragment fragment = ErrorDialogFragment.newInstance("メニューを取得できませんでした", error);
                fragment.showIn(getSupportFragmentManager());
            }
        });
        request.setTag(SelectMenuActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the menu fetch if it is still pending; Volley then skips its callbacks, so the
        // adapter and dialog are never set on a destroyed activity.
        CafeSnapApplication.getRequestQueue().cancelAll(SelectMenuActivity.class.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_select_menu, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Only this path sets a result. Leaving by back sets none, so the caller sees
        // RESULT_CANCELED and keeps its previous selection.
        case R.id.btn_register:
            CafeSnapApplication.trackEvent("選択する", null);
            Intent intent = new Intent();
            intent.putIntegerArrayListExtra("menu.id", selectedMenuIds);
            setResult(RESULT_OK, intent);
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckBox check = (CheckBox) view.findViewById(R.id.check_menu_item);
        // The checkbox is toggled first, and its new state decides whether the id is added or
        // removed.
        check.toggle();
        // itemId is a boxed Integer, so the remove below resolves to List.remove(Object) and
        // deletes by value; deselecting id 12 from [12, 5] gives [5], not a removal at index 12.
        Integer itemId = ((CategoryItem) parent.getAdapter().getItem(position)).getItemId();
        if (check.isChecked()) {
            selectedMenuIds.add(itemId);
        } else if (selectedMenuIds.contains(itemId)) {
            selectedMenuIds.remove(itemId);
        }
    }

}
