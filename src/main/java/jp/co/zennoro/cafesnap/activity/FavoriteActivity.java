/*
 * Shows the pages from WishVisitPagerAdapter in a ViewPager with a linked tab strip, and adds a
 * toolbar item that opens FavoriteMapActivity. The starting page comes from the
 * "favorite.position" extra. Tab taps and the map item are reported through
 * CafeSnapApplication.trackEvent, and the screen is reported to AnalyticsLogger on each resume. On
 * destroy, queued requests tagged with this class name are cancelled. A retry from the error
 * dialog closes the screen.
 */
package jp.co.zennoro.cafesnap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.view.adapter.WishVisitPagerAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

public final class FavoriteActivity extends BasePermissionActivity implements ErrorDialogFragment.RetryListener {
    /**
     * Menu id for the map action; onOptionsItemSelected matches on it, so it only has to differ
     * from the other item ids in this menu.
     */
    private static final int MENU_ITEM_MAP_VIEW = 10000;

    private ViewPager viewPager;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Volley's cancelAll by tag stops responses for requests tagged with this class name from
        // being delivered, so no callback reaches a destroyed screen.
        final com.android.volley.RequestQueue queue = CafeSnapApplication.getRequestQueue();
        queue.cancelAll(FavoriteActivity.class.getName());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        // Index of the page to open first; 0, the first tab, when the caller passes no extra.
        final int selectedPosition = getIntent().getIntExtra("favorite.position", 0);

        viewPager = (ViewPager) findViewById(R.id.pager);
        WishVisitPagerAdapter adapter = new WishVisitPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The page is chosen before the tabs are linked, so the tab strip built from the pager
        // starts on the same page.
        viewPager.setCurrentItem(selectedPosition);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab g) {
                // Logs the tapped tab's title, then scrolls the pager to that tab's page with
                // animation.
                CafeSnapApplication.trackEvent("タブをタップ", g.getText().toString());
                viewPager.setCurrentItem(g.getPosition(), true);
            }

            @Override
            public void onTabReselected(TabLayout.Tab g) {}

            @Override
            public void onTabUnselected(TabLayout.Tab g) {}
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SHOW_AS_ACTION_ALWAYS keeps the map entry as a visible toolbar button rather than
        // putting it in the overflow menu.
        menu.add(Menu.NONE, MENU_ITEM_MAP_VIEW, Menu.NONE,
                 "マップで見る")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        // Only the map item is handled and returns true; any other id falls through to false.
        switch (item.getItemId()) {
        case MENU_ITEM_MAP_VIEW:
            CafeSnapApplication.trackEvent("マップを見るをタップ", null);
            openFavoriteMap();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_favorite, this);
    }

    private void openFavoriteMap() {
        Intent intent = new Intent(this, FavoriteMapActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRetry() {
        // Retrying from the error dialog closes this screen instead of repeating a request.
        finish();
    }
}
