/*
 * Packs the user id and name into the intent, shows the name as the title, and adds the profile
 * fragment with both values on first creation only.
 */
package com.elrelix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elrelix.R;
import com.elrelix.fragments.ProfileFragment;
import com.elrelix.generic.SCMBActivity;

/**
 * Hosts ProfileFragment for one user, titled with the user name.
 */
public class ProfileActivity extends SCMBActivity {

    public static Intent createIntent(Context context, int userId, String username) {
        // The same string keys are read back in onCreate, so both places must match.
        return new Intent(context, ProfileActivity.class).putExtra("userId", userId).putExtra("username", username);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        String username = getIntent().getStringExtra("username");
        setTitle(username);
        // After recreation the fragment manager restores the fragment, so it is only added on a
        // fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.vc_ll_content, ProfileFragment.newInstance(getIntent().getIntExtra("userId", -1), username))
                    .commit();
        }
    }
}
