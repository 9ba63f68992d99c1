package jp.co.zennoro.cafesnap.activity.search.additional;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.search.filter.GenreListFragment;

/**
 * Menu filter for しぼりこみ. GenreListFragment, GenreCategoryListFragment and
 * CategoryFilterFragment take turns in R.id.container; the last one sets the result
 * ("search.item", "search.condition") and finishes this screen.
 */
public class AdditionalSearchMenuActivity extends BasePermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_search_filter);

        // On recreation the fragment manager restores the fragment already placed.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, new GenreListFragment());
            transaction.commit();
        }
    }
}
