/*
 * Offers login or registration, with a blurred copy of the app icon as background and a circular
 * avatar of the icon. Both buttons start child activities under the same request code. The screen
 * finishes with RESULT_FIRST_USER and its own launching intent in two cases: a child returns that
 * result, or a LOGGED_USER_CHANGED broadcast arrives whose login extra is true or missing. Up
 * navigation returns RESULT_CANCELED, and each resume clears ActivityEvents.isAuthFailHandled.
 */
package com.elrelix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elrelix.R;
import com.elrelix.generic.ActivityEvents;
import com.elrelix.generic.SCMBActivity;
import com.elrelix.utils.CircleBorderTransform;
import com.elrelix.utils.UI;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ChooseLoginActivity extends SCMBActivity
{
	@BindView(R.id.login) View mLoginButton;
	@BindView(R.id.signin) View mSigninButton;
	@BindView(R.id.blured) ImageView mBlured;
	@BindView(R.id.vc_avatar) ImageView mAvatar;
	@BindView(R.id.header) FrameLayout mHeader;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_login);

		ButterKnife.bind(this);

		// set blurred icon in background
		Picasso.with(this).load(R.drawable.icon).into(new Target()
		{
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
			{
				mBlured.setImageBitmap(UI.blur(bitmap));
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable)
			{

			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable)
			{

			}
		});

		Picasso.with(this).load(R.drawable.icon).transform(new CircleBorderTransform()).into(mAvatar);

		// The header gets four times the buttons' elevation, so it draws above them.
		ViewCompat.setElevation(mLoginButton, UI.px(this, 1));
		ViewCompat.setElevation(mSigninButton, UI.px(this, 1));
		ViewCompat.setElevation(mHeader, UI.px(this, 4));

		// The receiver is handed to events rather than registered directly on the context.
		events.addReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The extra defaults to true, so a broadcast without it counts as a login. Only an
				// explicit false is ignored.
				if (intent.getBooleanExtra("login", true))
				{
					// Returns the launching intent itself as result data, so the caller gets back
					// the extras it sent.
					ChooseLoginActivity.this.setResult(RESULT_FIRST_USER, getIntent());
					ChooseLoginActivity.this.finish();
				}
			}
		}, new IntentFilter("com.elrelix.action.LOGGED_USER_CHANGED"));
	}

	@OnClick(R.id.login)
	public void login()
	{
		// Login and registration share REQUEST_LOGIN, and onActivityResult handles both the same
		// way.
		startActivityForResult(new Intent(this, LoginActivity.class), SCMBActivity.REQUEST_LOGIN);
	}

	@OnClick(R.id.signin)
	public void signin()
	{
		startActivityForResult(new Intent(this, RegisterActivity.class), SCMBActivity.REQUEST_LOGIN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// When either child finishes with RESULT_FIRST_USER, the result is passed up.
		if (requestCode == SCMBActivity.REQUEST_LOGIN && resultCode == RESULT_FIRST_USER)
		{
			setResult(RESULT_FIRST_USER, getIntent());
			finish();
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so the flag is false whenever this screen comes back to the front.
		ActivityEvents.isAuthFailHandled = false;
	}
}
