/*
 * Hosts a FavoriteMapFragment in content_frame and, once location permission is granted, asks that
 * fragment to refresh its location.
 */
package jp.co.zennoro.cafesnap.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.fragment.FavoriteMapFragment;

public class FavoriteMapActivity extends BasePermissionActivity {

    @Override
    protected void onLocationGranted() {
        // Takes the first fragment in the manager, which is the map fragment added in onCreate.
        FavoriteMapFragment fragment = (FavoriteMapFragment) getSupportFragmentManager().getFragments().get(0);
        fragment.refreshLocation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_map);

        // On recreation the fragment manager restores the fragment itself, so adding another one
        // here would stack a second copy.
        if (savedInstanceState == null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            final FavoriteMapFragment fragment = new FavoriteMapFragment();

            ft.add(R.id.content_frame, fragment);
            ft.commit();
        }

    }

}
