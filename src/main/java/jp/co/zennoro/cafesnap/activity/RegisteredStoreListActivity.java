/*
 * Hosts RegisteredStoreFragment in the content frame of the new-cafe layout.
 */
package jp.co.zennoro.cafesnap.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.fragment.RegisteredStoreFragment;

public class RegisteredStoreListActivity extends BasePermissionActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_new_cafe);

        // Added only on first creation; after a recreate the fragment manager restores the
        // existing fragment, and adding again would stack a second copy.
        if (savedInstanceState == null) {

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.content_frame, new RegisteredStoreFragment());
            transaction.commit();
        }
    }
}
