/*
 * Hosts a ViewPager whose pages come from a StatusPagerAdapter on the child fragment manager, with
 * a TabLayout whose tabs are generated from that pager. The fragment registers itself as the
 * page-change listener, but all three callbacks are empty, so page changes do nothing here. Its
 * only other work is reporting the screen to analytics on each resume.
 */
package jp.co.zennoro.cafesnap.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.view.adapter.StatusPagerAdapter;

public class UserRequestedCafeFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_user_requested_cafe, container, false);


        tabLayout = (TabLayout) layout.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) layout.findViewById(R.id.pager);
        pager.addOnPageChangeListener(this);
        // Using the child fragment manager ties the page fragments to this fragment rather than to
        // the activity.
        StatusPagerAdapter adapter = new StatusPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager); // タブの作成

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_user_requested_cafe, getActivity());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageSelected(int state) {
    }
}
