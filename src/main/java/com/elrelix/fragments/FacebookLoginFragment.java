/*
 * Headless fragment that runs a Facebook login asking only for public_profile and reports the
 * outcome to its host. onAttach requires the host context to implement FacebookLoginListener.
 * onCreate then creates a callback manager, registers the result callback with it and starts the
 * login. onActivityResult hands the login screen's result to that callback manager, which calls
 * exactly one of the three listener methods.
 */
package com.elrelix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collections;
import java.util.List;

public class FacebookLoginFragment extends Fragment {
	private static final List<String> FACEBOOK_READ_PERMISSIONS = Collections.singletonList("public_profile");

	private CallbackManager       callbackManager;
	private FacebookLoginListener listener;

	public static FacebookLoginFragment newInstance() {
		return new FacebookLoginFragment();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the registered FacebookCallback would never be invoked.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// Failing here, before onCreate starts the login, ensures listener is set whenever a
		// callback runs.
		if (!(context instanceof FacebookLoginListener)) {
			throw new RuntimeException(
					context.toString() + " must implement " +
					FacebookLoginListener.class.getSimpleName());
		}
		else {
			listener = (FacebookLoginListener) context;
		}
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callbackManager = CallbackManager.Factory.create();
		// Because this happens in onCreate, a login starts each time the fragment is created,
		// including after recreation.
		login(callbackManager);
	}

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater,
	                         final ViewGroup container,
	                         final Bundle savedIstanceState) {
		// No view; the fragment only drives the login flow.
		return null;
	}

	private void login(CallbackManager callbackManager) {
		loginWithReadPermissions(callbackManager, FACEBOOK_READ_PERMISSIONS);
	}

	private void loginWithReadPermissions(CallbackManager callbackManager,
	                                      List<String> readPermissions) {

		// Registered before logInWithReadPermissions, so the callback is in place when the result
		// arrives; success passes on only the access token string.
		LoginManager.getInstance()
				.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
					@Override
					public void onCancel() {

						listener.onFacebookLoginCancelled();
					}

					@Override
					public void onError(FacebookException exception) {

						listener.onFacebookLoginError(exception.getLocalizedMessage());
					}

					@Override
					public void onSuccess(LoginResult result) {
						listener.onFacebookLoginSuccess(result.getAccessToken().getToken());

					}
				});
		// Started with this fragment, so the login result comes back to its onActivityResult.
		LoginManager.getInstance().logInWithReadPermissions(this, readPermissions);
	}

	public interface FacebookLoginListener {
		void onFacebookLoginCancelled();

		void onFacebookLoginError(String error);

		void onFacebookLoginSuccess(String token);
	}

}
