/*
 * Hosts ForgetPasswordFragment in the base layout's content container and reports its outcome as
 * long toasts. On failure the toast shows the error text the fragment passes; on success it shows
 * a fixed confirmation string. The home button closes the activity.
 */
package com.elrelix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.elrelix.R;
import com.elrelix.fragments.ForgetPasswordFragment;
import com.elrelix.generic.SCMBActivity;

public class ForgetPassActivity extends SCMBActivity implements ForgetPasswordFragment.Callback {

    public static Intent createIntent(Context context) {
        return new Intent(context, ForgetPassActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // This runs on every creation, including recreation, so a fragment the system restored is
        // replaced by a fresh one.
        getSupportFragmentManager().beginTransaction().replace(R.id.vc_ll_content, ForgetPasswordFragment.newInstance()).commit();
    }

    @Override
    public void onForgetPassError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onForgetPassSuccess() {
        Toast.makeText(this, R.string.toast_password_request, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home simply finishes the activity rather than navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
