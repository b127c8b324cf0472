/*
 * Keeps one AccountFragment in the base layout's content area and sends both the system back key
 * and the toolbar home button through the same fragment check. The fragment can therefore hold the
 * screen open from either path.
 */
package com.elrelix.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.elrelix.R;
import com.elrelix.fragments.AccountFragment;
import com.elrelix.generic.SCMBActivity;

/**
 * Hosts AccountFragment. Back asks the fragment first, which may hold it to offer saving. Closing
 * after a log out gives RESULT_FIRST_USER (REQUEST_LOGOUT in RootActivity).
 */
public class AccountActivity extends SCMBActivity {
    /**
     * Set in onCreate, either to a new fragment or, after recreation, to the one the fragment
     * manager restored. onBackPressed dereferences it, so it must be set before any back press.
     */
    private AccountFragment mFragment;

    @Override
    public void finish() {
        // Checked when the screen closes, not at log-out, so every way of closing while logged out
        // reports the log-out to the caller.
        if (!getProxy().isLoggued()) {
            setResult(RESULT_FIRST_USER);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // A false from doBack keeps the activity open; only true lets the default back handling
        // finish it.
        if (mFragment.doBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Only a fresh start adds the fragment. After recreation the manager has already restored
        // it, and replacing it again would put a new fragment in its place.
        if (savedInstanceState == null) {
            mFragment = AccountFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.vc_ll_content, mFragment).commit();
        } else {
            mFragment = (AccountFragment) getSupportFragmentManager().findFragmentById(R.id.vc_ll_content);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes through onBackPressed so the fragment's doBack check applies here too.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
