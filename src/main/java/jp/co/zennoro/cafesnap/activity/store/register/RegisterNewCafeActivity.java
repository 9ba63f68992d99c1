/*
 * Hosts RegisterNewCafeFragment in the content frame and does nothing else.
 */
package jp.co.zennoro.cafesnap.activity.store.register;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.fragment.RegisterNewCafeFragment;

public class RegisterNewCafeActivity extends BasePermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_new_cafe);

        // On recreation the fragment manager restores the existing fragment, so adding only on a
        // fresh start avoids a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame, new RegisterNewCafeFragment());
            transaction.commit();
        }
    }
}
