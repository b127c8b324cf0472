/*
 * Checks the two fields locally, then calls the proxy's login and, on success, chains a
 * getUser(-1) request before closing. The progress dialog opened in login is dismissed on both
 * paths: in onFailure, or in the user request's onBoth. The keyboard's done action on the password
 * field and the toolbar check item both lead to login, and a separate link opens
 * ForgetPassActivity.
 */
package com.elrelix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.elrelix.R;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.ws.APIException;
import com.elrelix.generic.SCMBActivity;
import com.elrelix.utils.UI;

/**
 * Log in with a user name and a password. Once the server knows the user, the screen closes with
 * RESULT_FIRST_USER, the result ChooseLoginActivity waits for under REQUEST_LOGIN.
 */
public class LoginActivity extends SCMBActivity {
    private EditText mLogin;
    private EditText mPassword;
    /**
     * Created by each login call that passes checkFields, and dismissed by whichever callback ends
     * that attempt.
     */
    private ProgressDialog mProgress;

    /**
     * Both fields are checked, so each empty one gets its error at once.
     */
    private boolean checkFields() {
        boolean valid = true;
        if (TextUtils.isEmpty(mLogin.getText())) {
            mLogin.setError(getString(R.string.error_field_empty));
            valid = false;
        }
        if (TextUtils.isEmpty(mPassword.getText())) {
            mPassword.setError(getString(R.string.error_field_empty));
            valid = false;
        }
        return valid;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainContentView(getLayoutId());

        mLogin = findViewById(R.id.login);
        mPassword = findViewById(R.id.password);
        // Done on the password keyboard submits the form. Other actions return false, so the
        // editor handles them as usual.
        mPassword.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login();
                return true;
            }
            return false;
        });
        findViewById(R.id.forget_password).setOnClickListener(view -> startActivity(ForgetPassActivity.createIntent(this)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_check) {
            login();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns at once when a field is empty, leaving the errors set by checkFields and opening no
     * dialog.
     */
    public void login() {
        if (!checkFields()) {
            return;
        }
        // The keyboard is hidden before the modal dialog appears over the form.
        UI.hideKeyboard(this, mPassword.getWindowToken());
        // Indeterminate and not cancelable, so the user cannot leave it until a callback dismisses
        // it.
        mProgress = ProgressDialog.show(this, null, getString(R.string.loading), true, false);
        events.add(getProxy().login(mLogin.getText().toString(), mPassword.getText().toString())
                .addCallback(new DeferredCallback() {
                    @Override
                    public Object onFailure(Exception exception) {
                        mProgress.dismiss();
                        // A field error goes on its field; otherwise the server's message is shown.
                        if (exception instanceof APIException) {
                            APIException e = (APIException) exception;
                            // Only the first message of each field is shown. When fielsErrors
                            // names neither field, no message appears.
                            if (e.formErrors != null && e.formErrors.fielsErrors != null) {
                                if (e.formErrors.fielsErrors.username != null) {
                                    mLogin.setError(e.formErrors.fielsErrors.username[0]);
                                }
                                if (e.formErrors.fielsErrors.password != null) {
                                    mPassword.setError(e.formErrors.fielsErrors.password[0]);
                                }
                            } else {
                                // A non-API exception shows nothing; the dialog was already
                                // dismissed above.
                                new AlertDialog.Builder(LoginActivity.this).setMessage(e.message).setPositiveButton(android.R.string.ok, null).create().show();
                            }
                        }
                        // Returning the exception keeps the chain failed, so any later callback
                        // gets it in onFailure.
                        return exception;
                    }

                    @Override
                    public Object onSuccess(Object value) {
                        // Logged in once the user is fetched: that stores it and tells the other
                        // screens.
                        return getProxy().getUser(-1).addCallback(new DeferredBoth() {
                            @Override
                            public Object onBoth(Object value) {
                                mProgress.dismiss();
                                // The value is the fetched user or an exception. On failure the
                                // screen stays open with the fields still filled for another try.
                                if (!(value instanceof Exception)) {
                                    // The intent this screen was started with is handed back as
                                    // the result data.
                                    setResult(RESULT_FIRST_USER, getIntent());
                                    finish();
                                }
                                return value;
                            }
                        });
                    }
                }));
    }
}
