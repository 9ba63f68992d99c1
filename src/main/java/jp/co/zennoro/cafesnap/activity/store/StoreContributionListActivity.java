/*
 * Hosts a contributions list for one cafe in a fragment. Callers start it through launch, which
 * stores the cafe id, cafe name and contribution id as extras. onCreate reads those extras back,
 * sets the toolbar title from the name, and places a ContributionsFragment built from the two ids
 * into the container. onDestroy cancels pending network requests under this class's tag, and
 * onResume records a screen view.
 */
package jp.co.zennoro.cafesnap.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.fragment.ContributionsFragment;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;

public final class StoreContributionListActivity extends BasePermissionActivity {

    /**
     * The three extra keys here are the ones onCreate reads back, so renaming a key means changing
     * it in both places.
     */
    public static void launch(Activity activity, int cafeId, String cafeName, int contributionId) {
        Intent intent = new Intent(activity, StoreContributionListActivity.class);

        intent.putExtra("cafe.id", cafeId);
        intent.putExtra("cafe.name", cafeName);
        intent.putExtra("contribution.id", contributionId);

        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_contributions);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing id extra falls back to 0, and a missing name gives null.
        int cafeId = getIntent().getIntExtra("cafe.id", 0);
        String cafeName = getIntent().getStringExtra("cafe.name");
        int contributionId = getIntent().getIntExtra("contribution.id", 0);

        // The title is replaced only when the name extra was supplied; otherwise the action bar
        // keeps the title it already has.
        if (getIntent().hasExtra("cafe.name")) {
            getSupportActionBar().setTitle(cafeName);
        }

        ContributionsFragment fragment = ContributionsFragment.newInstance(cafeId, contributionId);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Using replace leaves only this fragment in the container, including after a recreated
        // activity runs onCreate again.
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // canceling all requests tagged with this activity's class name
        CafeSnapApplication.getRequestQueue().cancelAll(StoreContributionListActivity.class.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so coming back from another screen is counted again.
        AnalyticsLogger.trackScreen(R.string.screen_store_contribution_list, this);
    }
}
