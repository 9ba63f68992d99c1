/*
 * Hosts the information screen as tabs backed by UserTabPagerAdapter, whose pages depend on
 * whether the user is logged in. onCreate opens the page index passed in the Intent and removes a
 * posted notification. onResume relabels the first two tabs with unread counts each time the
 * screen returns to the front, but only for a logged-in user.
 */
package jp.co.zennoro.cafesnap.activity.information;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.InfoReadStatus;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.adapter.UserTabPagerAdapter;

public class InformationActivity extends BasePermissionActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private UserTabPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The login state is read only once, here; logging in or out while this screen exists does
        // not rebuild the pages.
        pagerAdapter = new UserTabPagerAdapter(getSupportFragmentManager(), LoginStore.isLoggedIn(InformationActivity.this));
        viewPager.setAdapter(pagerAdapter);

        Intent intent = getIntent();
        int infoPosition = intent.getIntExtra("information.position", 0);
        // Set before setupWithViewPager, so the tabs are created with this page already selected;
        // the default 0 opens the first page.
        viewPager.setCurrentItem(infoPosition);

        // ViewPagerとTabLayoutの連携
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int state) {

            }
        });

        NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Removes the notification posted with tag "CafeSnap" and id 0, since the user is now
        // looking at the information.
        manager.cancel("CafeSnap", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_information, InformationActivity.this);

        // Logged-out users keep the adapter's own tab titles.
        if (!LoginStore.isLoggedIn(InformationActivity.this)) return;

        int count = InfoReadStatus.countUnreadPersonalInfos(this.getApplicationContext());
        String title = "あなた";
        // A count of 3 gives "あなた (3)"; a count of 0 leaves the bare title.
        if (count > 0) {
            title = title + " (" + count + ")";
        }
        tabLayout.getTabAt(0).setText(title);
        count = InfoReadStatus.countUnreadOfficialInfos(this.getApplicationContext());
        title = "公式";
        if (count > 0) {
            title = title + " (" + count + ")";
        }
        tabLayout.getTabAt(1).setText(title);
    }
}
