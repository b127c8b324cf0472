/*
 * Contact form screen: the user enters an email address and a message body, and the send menu item
 * checks both fields, then posts them through the proxy together with device details and a fixed
 * version string while a progress dialog is shown. The email field suggests the device's Google
 * account names and is prefilled with the logged-in user's email. The body can be prefilled from
 * the message argument of newInstance(String) and is saved and restored when the fragment is
 * recreated. Server form errors go onto the matching fields or into an alert, and success shows a
 * dialog that clears the form when it closes. mDialog is shared by the submission and both result
 * paths, so either path can dismiss it.
 */
package com.elrelix.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrelix.R;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.ws.APIException;
import com.elrelix.generic.GenericFragment;
import com.elrelix.utils.UI;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends GenericFragment {
	/**
	 * Key under which newInstance(String) stores the prefilled body and onViewCreated reads it
	 * back.
	 */
	public static String MESSAGE_KEY = "message";

	@BindView (R.id.email)
	AutoCompleteTextView mEmail;

	@BindView (R.id.body)
	EditText             mBody;

	@BindView (R.id.contact_information)
	TextView             mContactInfo;

	/**
	 * Progress dialog for a submission in flight; set in submitMessage and dismissed by the
	 * failure path or by submitSuccess, each of which first checks that it is still showing.
	 */
	private ProgressDialog mDialog;

	public ContactFragment() {
	}

	/**
	 * Marks every empty field instead of stopping at the first, so the user sees all missing
	 * fields at once; returns true only when both fields have text.
	 */
	private boolean checkFields() {
		boolean valid = true;
		if (TextUtils.isEmpty(mEmail.getText())) {
			mEmail.setError(getString(R.string.error_field_empty));
			valid = false;
		}
		if (TextUtils.isEmpty(mBody.getText())) {
			mBody.setError(getString(R.string.error_field_empty));
			valid = false;
		}

		return valid;
	}

	/**
	 * Builds autocomplete suggestions from the names of accounts of type "com.google"; with no
	 * such account the adapter is empty and the field still takes free text.
	 */
	private ArrayAdapter<String> getEmailAddressAdapter() {
		AccountManager am = AccountManager.get(getActivity()); // This will get an Instance of the Account Manager
		Account[] accounts = am.getAccountsByType("com.google");
		String[] accountEmails = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			accountEmails[i] = accounts[i].name;
		}
		return new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, accountEmails);
	}

	/**
	 * Device details sent with the message: model, active network type name (left out when no
	 * network is active), and screen width and height in pixels. A JSONException is only printed,
	 * so the object can come back partly filled.
	 */
	private JSONObject getExtraData() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo       info                  = connectivityManager.getActiveNetworkInfo();
		DisplayMetrics    metrics               = getActivity().getResources().getDisplayMetrics();

		String model        = Build.MODEL;
		String connexion    = info != null ? info.getTypeName() : null;
		int    screenWidth  = metrics.widthPixels;
		int    screenHeight = metrics.heightPixels;
		JSONObject object = new JSONObject();
		try {
			object.put("model", model);
			object.put("connexion_type", connexion);
			object.put("width", screenWidth);
			object.put("height", screenHeight);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * The message goes into the arguments bundle, so it survives fragment recreation;
	 * onViewCreated copies it into the body, and a null message is skipped there.
	 */
	public static ContactFragment newInstance(String pMessage) {
		Bundle extras = new Bundle();
		extras.putString(MESSAGE_KEY, pMessage);
		ContactFragment fragmentContact = new ContactFragment();
		fragmentContact.setArguments(extras);
		return fragmentContact;
	}

	public static ContactFragment newInstance() {
		return new ContactFragment();
	}

	/**
	 * Called from both ways of closing the success dialog.
	 */
	private void resetForm() {
		mEmail.setText(null);
		mBody.setText(null);
	}

	/**
	 * Only the first server message for the field is shown; when pErrors is null no error is set,
	 * but the field still gets mediumMargin padding on all four sides.
	 */
	private void setError(String[] pErrors, EditText editText) {
		if (pErrors != null) {
			editText.setError(pErrors[0]);
		}
		int padding = getResources().getDimensionPixelSize(R.dimen.mediumMargin);
		editText.setPadding(padding, padding, padding, padding);
	}

	private void submitMessage() {
		UI.hideKeyboard(getActivity(), mEmail.getWindowToken());

		// Indeterminate and not cancelable, so the user cannot dismiss it with back; only the
		// result callbacks close it.
		mDialog = ProgressDialog.show(getActivity(), null, getString(R.string.sending_contact_form), true, false);

		// Sends the email text, the body text, the details from getExtraData and the fixed version
		// string; the resulting deferred with its callback is added to the inherited events
		// collection.
		events.add(getProxy().sendMessageContact(mEmail.getText().toString(), mBody.getText()
				.toString(), getExtraData(), "4.0.0").addCallback(new DeferredCallback() {
			@Override
			public Object onFailure(Exception result) throws Exception {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				// For an APIException with form errors, field errors take priority and are placed
				// on the body and email. Otherwise a non-empty form-level message is shown in an
				// alert, or else the exception's own message. An APIException without form errors,
				// or any other exception, only dismisses the progress dialog. The exception is
				// returned unchanged.
				if (result instanceof APIException) {
					APIException           apiException = (APIException) result;
					APIException.FormErrors errors       = apiException.formErrors;
					if (errors != null) {
						APIException.FieldError fielderrors = errors.fielsErrors;
						if (fielderrors != null) {
							setError(fielderrors.body, mBody);
							setError(fielderrors.authoremail, mEmail);
						}
						else if (!TextUtils.isEmpty(errors.form_errors)) {
							new AlertDialog.Builder(getActivity()).setTitle("Error")
									.setMessage(errors.form_errors)
									.create()
									.show();
						}
						else {
							new AlertDialog.Builder(getActivity()).setTitle("Error")
									.setMessage(apiException.message)
									.create()
									.show();
						}
					}
				}
				return result;
			}

			@Override
			public Object onSuccess(Object result) throws Exception {
				// The confirmation is shown before the result is handed on to the default
				// handling.
				submitSuccess();
				return super.onSuccess(result);
			}
		}));
	}

	/**
	 * Both the close button and a cancel call resetForm, so the form is cleared however the
	 * confirmation goes away.
	 */
	private void submitSuccess() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_contact)
				.setMessage(R.string.contact_success)
				.setCancelable(true)
				.setOnCancelListener(dialogInterface -> resetForm())
				.setNeutralButton(R.string.publish_success_close, (dialogInterface, i) -> resetForm())
				.create()
				.show();
	}

	/**
	 * This runs after onViewCreated, so on recreation the saved body replaces any body that was
	 * set from the message argument.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getProxy().getLoguedUser() != null) {
			mEmail.setText(getProxy().getLoguedUser().getEmail());
		}
		if (savedInstanceState != null) {
			String stringBody = savedInstanceState.getString("body");
			mBody.setText(stringBody);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the send action never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(@NotNull final Menu menu, @NotNull final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_contact, menu);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
	                         final ViewGroup container,
	                         final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contact, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_menu_send:
				// When checkFields fails, its errors are already on the fields and the case falls
				// through to the default handling.
				if (checkFields()) {
					submitMessage();
					return true;
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(@NotNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both texts are written here; the body is restored in onActivityCreated.
		outState.putString("email", mEmail.getText().toString());
		outState.putString("body", mBody.getText().toString());
	}

	@Override
	public void onViewCreated(@NotNull final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must come first: every later step reads mContactInfo, mEmail or mBody.
		ButterKnife.bind(this, view);
		getActivity().setTitle(R.string.menu_contact);

		// The contact_information string is parsed as HTML, and LinkMovementMethod makes its links
		// respond to taps.
		mContactInfo.setText(Html.fromHtml(getString(R.string.contact_information)));
		mContactInfo.setMovementMethod(LinkMovementMethod.getInstance());

		mEmail.setAdapter(getEmailAddressAdapter());

		if (getProxy().getLoguedUser() != null) {
			mEmail.setText(getProxy().getLoguedUser().getEmail());
		}

		if (getArguments() != null) {
			String message = getArguments().getString(MESSAGE_KEY);
			if (message != null) {
				mBody.setText(message);
			}
		}
	}
}
