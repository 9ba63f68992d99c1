/*
 * Hosts a UserRequestedCafeFragment in R.id.content_frame below a toolbar that is set as the
 * support action bar.
 */
package jp.co.zennoro.cafesnap.activity.profile;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.user.UserRequestedCafeFragment;

public class UserRequestedCafeActivity extends BasePermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_requested_cafe);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The fragment is added only on first creation. After recreation, the fragment manager
        // restores the existing instance, and adding another would stack a duplicate in the same
        // frame.
        if(savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame, new UserRequestedCafeFragment());
            transaction.commit();
        }
    }
}
