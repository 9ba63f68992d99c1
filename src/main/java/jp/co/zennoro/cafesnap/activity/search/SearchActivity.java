/*
 * Hosts the top search screen as tabs: a ViewPager fed by TabPagerAdapter is bound to the
 * TabLayout, so swiping and tapping tabs stay in step. An intent flag can open the second tab on
 * launch. Every later page change sends an analytics event named after that tab's title and closes
 * the soft keyboard. The screen view is logged each time the activity resumes.
 */
package jp.co.zennoro.cafesnap.activity.search;

import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.view.adapter.TabPagerAdapter;

public class SearchActivity extends BasePermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_top);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_search);

        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);

        // キーボードの表示・非表示をセットするためのオブジェクトを作成
        getApplicationContext();
        final InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // おすすめユーザー表示指定時は2番目のタブを開く
        if (getIntent().getBooleanExtra("show.recommend.user", false)) {
            // The jump happens before the page listener is attached below, so opening the second
            // tab this way sends no tab-switch event.
            viewPager.setCurrentItem(1);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int i) {}
            // The index i comes from the pager, so TabPagerAdapter.titles must have an entry for
            // every page the adapter returns. The tab bar's window token is used because any view
            // attached to this window gives a token the keyboard can be hidden from.
            @Override
            public void onPageSelected(int i) {
                // タブ切り替え時にアナリティクスを送信している
                CafeSnapApplication.trackEvent("タブ切り替え",
                        TabPagerAdapter.titles[i]);
                // キーボードを非表示に
                inputMethodManager.hideSoftInputFromWindow(tabLayout.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            @Override
            public void onPageScrolled(
                    int i, float positionOffset, int positionOffsetPixels) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_search, this);
    }
}
