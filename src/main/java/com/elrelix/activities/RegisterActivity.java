/*
 * Lets a new user create an account from a username, email and password form, or through Facebook,
 * and tells the caller the outcome as a login. The form is sent from the keyboard's done key or
 * the check menu item, and both paths go through register. Register checks the fields locally,
 * calls the API proxy, puts server errors on the fields or in a dialog, and on success fetches the
 * user before finishing. Facebook login runs in a fragment added without a container. A failed
 * Facebook login falls through to SignupFacebookActivity. mProgress is shared by both flows, and
 * each of their success and failure callbacks dismisses it.
 */
package com.elrelix.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elrelix.R;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.ws.APIException;
import com.elrelix.fragments.FacebookLoginFragment;
import com.elrelix.generic.SCMBActivity;

/**
 * Sign-up screen. It closes with RESULT_FIRST_USER once a user is logged in: by form sign-up, by
 * Facebook login, by Facebook sign-up, or by a login broadcast.
 */
public class RegisterActivity extends SCMBActivity implements FacebookLoginFragment.FacebookLoginListener {
    /**
     * The bound view fields are filled in by ButterKnife.bind in onCreate and are null before that
     * call.
     */
    @BindView(R.id.email)
    AutoCompleteTextView mEmail;

    @BindView(R.id.login)
    EditText mLogin;

    @BindView(R.id.password)
    EditText mPassword;

    @BindView(R.id.cgu_text)
    TextView cguText;

    /**
     * Spinner shown while a sign-up or Facebook login request is running; each flow creates a new
     * one, and its callbacks dismiss it.
     */
    private ProgressDialog mProgress;

    /**
     * Keyboard listener for the password field: the done key submits the form and returns true to
     * consume the action, while any other action returns false so the system handles it.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            register();
            return true;
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    /**
     * Checks all three fields without stopping at the first failure, so every empty field shows an
     * error at once. For example, empty login and email with a password filled in gives two errors
     * and returns false. Only emptiness is checked here; other rules come back from the server in
     * register.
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
        if (TextUtils.isEmpty(mEmail.getText())) {
            mEmail.setError(getString(R.string.error_field_empty));
            valid = false;
        }
        return valid;
    }

    /**
     * Offers the names of the device's Google accounts as email suggestions; with no such accounts
     * the adapter is empty and the field acts as plain text input.
     */
    private ArrayAdapter<String> getEmailAddressAdapter(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        String[] accountNames = new String[accounts.length];
        for (int i = 0; i < accounts.length; ++i) {
            accountNames[i] = accounts[i].name;
        }
        return new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, accountNames);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_LOGIN is the request code used to start SignupFacebookActivity when Facebook login
        // fails. Its RESULT_FIRST_USER is passed on unchanged so the caller sees a login.
        if (requestCode == SCMBActivity.REQUEST_LOGIN && resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER, getIntent());
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before binding, because binding looks the views up in the
        // window's view tree.
        setMainContentView(getLayoutId());
        ButterKnife.bind(this);

        // The terms text is HTML, and the link movement method makes its links clickable.
        cguText.setText(Html.fromHtml(getString(R.string.signin_cgu)));
        cguText.setMovementMethod(LinkMovementMethod.getInstance());

        mEmail.setAdapter(getEmailAddressAdapter(this));
        mPassword.setOnEditorActionListener((textView, actionId, keyEvent) -> onEditorAction(textView, actionId, keyEvent));

        // Any change of logged-in user closes the screen as a success unless the broadcast carries
        // login=false. A broadcast with no login extra counts as a login because the default is
        // true.
        events.addReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("login", true)) {
                    RegisterActivity.this.setResult(RESULT_FIRST_USER, RegisterActivity.this.getIntent());
                    RegisterActivity.this.finish();
                }
            }
        }, new IntentFilter("com.elrelix.action.LOGGED_USER_CHANGED"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The login menu supplies the action_check item that onOptionsItemSelected maps to
        // register.
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancelling the Facebook login leaves the screen and form as they were.
     */
    @Override
    public void onFacebookLoginCancelled() {

    }

    @Override
    public void onFacebookLoginError(String error) {
        // A Facebook error only shows a toast, and the form stays usable.
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFacebookLoginSuccess(String token) {
        // The Facebook token is exchanged for a session through the proxy.
        mProgress = ProgressDialog.show(this, null, getString(R.string.loading), true);
        events.add(getProxy().loginFacebook(token)
                .addCallback(new DeferredCallback() {
                    @Override
                    public Object onFailure(Exception exception) {
                        // Any failure here, whatever the exception type, sends the user to
                        // SignupFacebookActivity; its result comes back through onActivityResult
                        // under REQUEST_LOGIN.
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }

                        Intent intent = new Intent(RegisterActivity.this, SignupFacebookActivity.class);
                        startActivityForResult(intent, SCMBActivity.REQUEST_LOGIN);
                        return exception;
                    }

                    @Override
                    public Object onSuccess(Object value) {
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        // After login the current user is fetched. onBoth ends the screen as a
                        // success whether that fetch succeeds or fails, so a failed profile load
                        // does not keep the user here.
                        return getProxy().getUser(-1).addCallback(new DeferredBoth() {
                            @Override
                            public Object onBoth(Object value) {
                                setResult(RESULT_FIRST_USER, getIntent());
                                finish();
                                return value;
                            }
                        });
                    }
                }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_check) {
            register();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Submits the form, and sends nothing while any field is empty. The spinner is not cancelable,
     * so it cannot be dismissed while the request runs.
     */
    public void register() {
        if (!checkFields()) {
            return;
        }
        mProgress = ProgressDialog.show(this, null, getString(R.string.loading), true, false);
        events.add(getProxy().register(mLogin.getText().toString(), mEmail.getText().toString(), mPassword.getText().toString())
                .addCallback(new DeferredCallback() {
                    @Override
                    public Object onFailure(Exception exception) {
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        // Only an APIException carrying formErrors gives feedback; any other
                        // exception just dismisses the spinner. Field errors come first: when
                        // fielsErrors is present, the first message of each listed field goes on
                        // that field and no dialog appears. Otherwise form_errors is shown in a
                        // dialog, or the exception message if form_errors is empty.
                        if (exception instanceof APIException) {
                            APIException e = (APIException) exception;
                            if (e.formErrors != null) {
                                APIException.FormErrors formErrors = e.formErrors;
                                if (formErrors.fielsErrors != null) {
                                    APIException.FieldError errors = formErrors.fielsErrors;
                                    if (errors.username != null) {
                                        mLogin.setError(errors.username[0]);
                                    }
                                    if (errors.email != null) {
                                        mEmail.setError(errors.email[0]);
                                    }
                                    if (errors.password != null) {
                                        mPassword.setError(errors.password[0]);
                                    }
                                } else if (!TextUtils.isEmpty(formErrors.form_errors)) {
                                    AlertDialog ad = new AlertDialog.Builder(RegisterActivity.this).setTitle("Error").setMessage(formErrors.form_errors).create();
                                    ad.show();
                                } else {
                                    AlertDialog ad = new AlertDialog.Builder(RegisterActivity.this).setTitle("Error").setMessage(e.message).create();
                                    ad.show();
                                }
                            }
                        }
                        return exception;
                    }

                    @Override
                    public Object onSuccess(Object value) {
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        // Ends the same way as the Facebook flow: the user is fetched, and the
                        // screen closes whichever way that fetch ends.
                        return getProxy().getUser(-1).addCallback(new DeferredBoth() {
                            @Override
                            public Object onBoth(Object value) {
                                setResult(RESULT_FIRST_USER, getIntent());
                                finish();
                                return value;
                            }
                        });
                    }
                }));
    }

    @OnClick(R.id.signin_facebook)
    public void registerFacebook() {
        // The fragment is added with no container and no tag, so it holds no place in the layout.
        getSupportFragmentManager()
                .beginTransaction()
                .add(FacebookLoginFragment.newInstance(), null)
                .commit();
    }
}
