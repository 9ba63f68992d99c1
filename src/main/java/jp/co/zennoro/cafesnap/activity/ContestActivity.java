/*
 * Hosts a single ContestFragment in content_frame and lets that fragment handle back presses
 * first.
 */
package jp.co.zennoro.cafesnap.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.fragment.ContestFragment;

/**
 * コンテストActivity
 */
public class ContestActivity extends BasePermissionActivity {
    @Override
    public void onBackPressed() {
        // フラグメントに処理を移譲
        ContestFragment fragment = (ContestFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // When goBack returns false, the fragment had nothing to handle, and the default back
        // behaviour runs instead.
        if (!fragment.goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest);

        // The fragment is added only on first creation. After the activity is recreated, the
        // fragment manager restores the existing fragment, so adding another would create a
        // duplicate.
        if (savedInstanceState == null) {
            //初回起動時
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame, new ContestFragment());
            transaction.commit();
        }
    }
}
