/*
 * Password-reset screen: the user types an email address and the check menu item requests a new
 * password for it through the proxy. Input is checked locally first, and a failure shows a short
 * centered toast. The server's answer becomes a call on the host's Callback: onForgetPassSuccess
 * on success, and onForgetPassError with the username field message if the server gave one, or
 * with the exception's message otherwise.
 */
package com.elrelix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrelix.R;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.ws.APIException;
import com.elrelix.generic.GenericFragment;
import com.elrelix.utils.UI;

public class ForgetPasswordFragment extends GenericFragment {
	@BindView (R.id.login)
	EditText mLogin;
	/**
	 * Host activity, set in onAttach; a host that does not implement Callback makes the cast throw
	 * ClassCastException. Each use checks it for null.
	 */
	private Callback mCallback;

	public ForgetPasswordFragment() {
	}

	/**
	 * Emptiness is checked before format, so an empty field reports error_field_empty rather than
	 * error_invalid_email, and only one message is shown; for example "abc" has no @ and fails the
	 * address pattern.
	 */
	private boolean checkFields() {
		if (TextUtils.isEmpty(mLogin.getText())) {
			showMessage(getString(R.string.error_field_empty));
			return false;
		}
		else if (!Patterns.EMAIL_ADDRESS.matcher(mLogin.getText()).matches()) {
			showMessage(getString(R.string.error_invalid_email));
			return false;
		}
		return true;
	}

	public static ForgetPasswordFragment newInstance() {
		return new ForgetPasswordFragment();
	}

	private void requestNewPassword() {
		if (!checkFields()) {
			return;
		}
		UI.hideKeyboard(getActivity(), mLogin.getWindowToken());

		// onBoth receives success values and exceptions alike, so the branches test the type:
		// APIException first, then any other Exception (returned without telling the host), then
		// anything else as success.
		events.add(getProxy().requestNewPassword(mLogin.getText().toString()).addCallback(new DeferredBoth() {
			@Override
			public Object onBoth(Object result) {
				if (result instanceof APIException) {
					APIException           apiException = (APIException) result;
					APIException.FormErrors errors       = apiException.formErrors;
					if (errors != null) {
						APIException.FieldError fieldErrors = errors.fielsErrors;
						// A username field error takes priority, and its first message is
						// reported; other API errors report the general message instead.
						if (fieldErrors != null && fieldErrors.username != null) {
							if (mCallback != null) {
								mCallback.onForgetPassError(fieldErrors.username[0]);
							}
							return result;
						}
					}
					if (mCallback != null) {
						mCallback.onForgetPassError(apiException.message);
					}
					return null;
				}
				else if (result instanceof Exception) {
					return result;
				}
				else {
					if (mCallback != null) {
						mCallback.onForgetPassSuccess();
					}
				}
				return result;
			}
		}));
	}

	/**
	 * Centered on screen with no offset.
	 */
	private void showMessage(String pMessage) {
		Toast toast = Toast.makeText(getActivity(), pMessage, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		mCallback = (Callback) activity;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forget_pass, menu);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
	                         @Nullable final ViewGroup container,
	                         @Nullable final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dialog_forget_password, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// The action is consumed even when validation fails and nothing is sent.
			case R.id.action_check:
				requestNewPassword();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binds mLogin, which checkFields and requestNewPassword read when the menu action fires.
		ButterKnife.bind(this, view);
	}

	public interface Callback {
		void onForgetPassError(String pMessage);

		void onForgetPassSuccess();
	}
}
