/*
 * Hosts the search results for the SearchCondition passed as "search.condition". It picks one of
 * three result fragments from that condition: a map view when both coordinates are set, a tabbed
 * view when zones are selected, and a plain result list otherwise. The fragment is added only on
 * first creation.
 */
package jp.co.zennoro.cafesnap.activity.search;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;
import jp.co.zennoro.cafesnap.search.MapSearchResultFragment;
import jp.co.zennoro.cafesnap.search.SearchResultFragment;
import jp.co.zennoro.cafesnap.search.SearchResultTabFragment;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;

public class SearchResultActivity extends BasePermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        // After recreation the fragment manager restores the fragment it already holds, so adding
        // one again would stack a second fragment in the container.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            SearchCondition condition =
                    (SearchCondition) intent.getSerializableExtra("search.condition");

            // Needs both coordinates; a condition with only one falls through to the other
            // branches. Map search is checked first, so a condition with both coordinates and
            // zones shows the map.
            boolean isMapSearch = condition.getLatitude() != null &&
                    condition.getLongitude() != null;

            if (isMapSearch) {
                // マップ検索の場合
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // None of the fragments gets arguments here; each branch only decides which
                // fragment class fills R.id.container.
                transaction.add(R.id.container, new MapSearchResultFragment());
                transaction.commit();

            } else if (condition.getZoneIds().size() > 0) {
                // エリア検索の場合
                // ActionBarの影を消す
                getSupportActionBar().setElevation(0.0F);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.container, new SearchResultTabFragment());
                transaction.commit();
            } else {
                // その他
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.container, new SearchResultFragment());
                transaction.commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_search_result, this);
    }
}
