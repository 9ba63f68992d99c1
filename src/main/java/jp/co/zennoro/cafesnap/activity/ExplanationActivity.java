/*
 * Shows the usage pages in a ViewPager, with a page indicator and a next button that advances one
 * page with animation. Reaching page index 4, whether by swipe or by the button, closes the
 * screen. An intent flag can hide the toolbar.
 */
package jp.co.zennoro.cafesnap.activity;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.view.ViewPagerIndicator;
import jp.co.zennoro.cafesnap.view.adapter.IntroPagerAdapter;

/**
 * 使い方説明画面Activity
 */
public class ExplanationActivity extends BasePermissionActivity implements android.view.View.OnClickListener {
    private ViewPager pager;
    private ViewPagerIndicator indicator;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explanation);

        boolean hideToolbarFlg = getIntent().getBooleanExtra("hide.toolbar.flg", false);
        if (hideToolbarFlg) {
            // ツールバーの非表示
            getSupportActionBar().hide();
        }

        // アダプタ生成、設定
        IntroPagerAdapter introPagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.viewpager_explanation);
        pager.setAdapter(introPagerAdapter);

        // リスナー設定
        findViewById(R.id.btn_next).setOnClickListener(this);

        indicator = (ViewPagerIndicator) findViewById(R.id.viewpager_indicator);
        // The indicator is given one fewer position than the adapter has pages, because the last
        // page only triggers closing and gets no indicator position.
        indicator.setCount(introPagerAdapter.getCount() - 1);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // 最終ページ（アプリ開始ページ）で使い方説明画面を閉じる
                if (arg0 == 4) {
                    finish();
                }
                // The indicator is updated even on the closing page, right after finish is
                // requested.
                indicator.setCurrentPosition(arg0);
            }
        });
    }

    /**
     * クリック処理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                if (null != pager) {
                    // This moves one page forward from the current item, with a smooth scroll.
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen view is logged on every resume, not just on first creation.
        AnalyticsLogger.trackScreen(R.string.screen_explanation, this);
    }
}
