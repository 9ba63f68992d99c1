package jp.co.zennoro.cafesnap.activity.search.additional;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;

/**
 * しぼりこみ: picks a menu or an area filter for the "search.condition" passed in and returns that
 * condition, with the picked filter in place, as the RESULT_OK "search.condition".
 */
public class AdditionalSearchActivity extends BasePermissionActivity implements View.OnClickListener {

    private static final int REQUEST_MENU = 1;
    private static final int REQUEST_ZONE = 2;

    private SearchCondition searchCondition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_search);

        searchCondition = (SearchCondition) getIntent().getSerializableExtra("search.condition");

        findViewById(R.id.btn_filter_menu).setOnClickListener(this);
        findViewById(R.id.btn_filter_area).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_filter_menu:
                startActivityForResult(new Intent(this, AdditionalSearchMenuActivity.class), REQUEST_MENU);
                break;
            case R.id.btn_filter_area:
                startActivityForResult(new Intent(this, AdditionalSearchZoneActivity.class), REQUEST_ZONE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Backing out of a filter screen leaves this screen open.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        // The filter screens set only menus or only zones.
        // That list replaces the same list of the caller's condition; the rest of
        // the condition is kept, so the caller's search is narrowed down.
        SearchCondition picked = (SearchCondition) data.getSerializableExtra("search.condition");
        if (requestCode == REQUEST_MENU) {
            searchCondition.setMenus(picked.getMenus());
        } else if (requestCode == REQUEST_ZONE) {
            searchCondition.setZones(picked.getZones());
        }

        Intent intent = new Intent();
        intent.putExtra("search.condition", searchCondition);
        setResult(RESULT_OK, intent);
        finish();
    }
}
