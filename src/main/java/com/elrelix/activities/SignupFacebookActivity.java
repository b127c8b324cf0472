/*
 * Completes a sign-up with the current Facebook access token: the user types a login and may
 * choose to use the avatar, then the check action validates and sends the registration through the
 * proxy. On success the user record is reloaded and the screen closes with RESULT_FIRST_USER. On
 * failure, API form errors are mapped onto the login field or shown in a dialog. A progress dialog
 * covers the request and is dismissed on both paths.
 */
package com.elrelix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.AccessToken;
import com.elrelix.R;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.ws.APIException;
import com.elrelix.generic.SCMBActivity;

public class SignupFacebookActivity extends SCMBActivity {

    /**
     * Bound by ButterKnife in onCreate and null before that.
     */
    @BindView(R.id.login)     EditText mLogin;
    @BindView(R.id.useAvatar) CheckBox mUseAvatar;
    /**
     * Created by registerFacebook and dismissed in both the success and the failure callback.
     */
    private ProgressDialog mProgress;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_signup_facebook;
    }
    /**
     * Closes the screen from the missing-token dialog's button.
     */
    private void finishAfterDialog(DialogInterface dialog, final int which) {
        finish();
    }

    /**
     * Runs both checks without stopping early, so an empty login and a missing token are reported
     * together; a missing token also shows a dialog whose button closes the screen.
     */
    private boolean checkFields() {
        boolean success = true;
        if (TextUtils.isEmpty(mLogin.getText())) {
            mLogin.setError(getString(R.string.error_field_empty));
            success = false;
        }

        if (AccessToken.getCurrentAccessToken() == null) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_signup_facebook)
                    .setMessage(R.string.error_not_signed_facebook)
                    .setNeutralButton(android.R.string.ok, (dialog1, which) -> finishAfterDialog(dialog1, which))
                    .create();
            dialog.show();
            success = false;
        }

        return success;
    }

    private void registerFacebook() {
        // Indeterminate and not cancelable, so the user waits until a callback dismisses it.
        mProgress = ProgressDialog.show(this, null, getString(R.string.loading), true, false);
        // checkFields has just confirmed a current access token, which the getToken call here
        // relies on.
        events.add(getProxy().registerFacebook(
            mLogin.getText().toString(),
            AccessToken.getCurrentAccessToken().getToken(),
            mUseAvatar.isChecked()
        ).addCallback(
            new DeferredCallback() {
                @Override
                public Object onSuccess(Object result) {
                    // After registering, reloads user -1 and then closes with RESULT_FIRST_USER
                    // whether or not that reload succeeds.
                    return getProxy().getUser(-1).addCallback(
                        new DeferredBoth() {
                            @Override
                            public Object onBoth(Object result) {
                                if (mProgress != null) {
                                    mProgress.dismiss();
                                }
                                setResult(RESULT_FIRST_USER, getIntent());
                                finish();
                                return result;
                            }
                        }
                    );
                }

                @Override
                public Object onFailure(Exception ex) {
                    // Progress is dismissed first so every failure path, API error or not, leaves
                    // the screen usable.
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    if (ex instanceof APIException) {
                        // Only the first message of a field is shown. The username error takes
                        // precedence over the email error, and both land on the login field.
                        // Without form errors the exception's message is shown. Non-API
                        // exceptions only dismiss the progress dialog.
                        APIException.FormErrors formErrors = ((APIException)ex).formErrors;
                        if (formErrors != null) {
                            APIException.FieldError fieldErrors = formErrors.fielsErrors;
                            if (fieldErrors != null) {
                                if (fieldErrors.username != null) {
                                    mLogin.setError(fieldErrors.username[0]);
                                } else if (fieldErrors.email != null) {
                                    mLogin.setError(fieldErrors.email[0]);
                                } else {
                                    Toast.makeText(SignupFacebookActivity.this, R.string.error_please_correct_fields, Toast.LENGTH_LONG).show();
                                }
                            } else if (!TextUtils.isEmpty(formErrors.form_errors)) {
                                AlertDialog dialog = new AlertDialog.Builder(SignupFacebookActivity.this).setTitle("Error").setMessage(formErrors.form_errors).create();
                                dialog.show();
                            } else {
                                AlertDialog dialog = new AlertDialog.Builder(SignupFacebookActivity.this).setTitle("Error").setMessage(((APIException) ex).message).create();
                                dialog.show();
                            }
                        } else {
                            AlertDialog dialog = new AlertDialog.Builder(SignupFacebookActivity.this).setTitle("Error").setMessage(((APIException) ex).message).create();
                            dialog.show();
                        }
                    }
                    return ex;
                }
            }
        ));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is set and then bound, so mLogin exists before the watcher is attached.
        setMainContentView(getLayoutId());
        ButterKnife.bind(this);
        mLogin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error left by checkFields or by the server.
                mLogin.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The check action starts registration; other items go to the superclass.
        if (id == R.id.action_check) {
            register();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * registerFacebook runs only after both checks in checkFields pass.
     */
    public void register() {
        if (!checkFields()) {
            return;
        }

        registerFacebook();
    }
}
