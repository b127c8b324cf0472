/*
 * Builds the form for submitting a new anecdote: a summary, details, an email (shown only when no
 * user is logged in) and a growing list of source fields. The send menu item runs checkFields and
 * then submitFact, which shows a progress dialog and posts the form through the proxy. Failures
 * put field errors on the inputs and show an alert, while success offers to reset the form or open
 * the moderation page. mSourceEdit mirrors the source rows inside mSources, and resetForm,
 * addSourceCell and onViewCreated keep the two in step.
 */
package com.elrelix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrelix.R;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.ws.APIException;
import com.elrelix.generic.GenericFragment;
import com.elrelix.utils.UI;

import java.util.ArrayList;

public class SubmitFactFragment extends GenericFragment implements TextWatcher {

    private ProgressDialog mDialog;
    /**
     * One EditText per source row, kept in the same order as the rows added to mSources;
     * getSourcesArray reads it.
     */
    private ArrayList<EditText> mSourceEdit = new ArrayList<>();
    @BindView(R.id.summary)
    EditText mSummary;
    @BindView(R.id.detail)
    EditText mDetail;
    @BindView(R.id.email)
    EditText mEmail;
    @BindView(R.id.email_container)
    View emailContainer;
    @BindView(R.id.sources)
    LinearLayout mSources;
    @BindView(R.id.fact_count)
    TextView mFactTextCount;
    @BindView(R.id.rules)
    TextView mRules;

    /**
     * On click moderation
     */
    private void onModerationClicked(DialogInterface dialog, int which) {
        // Clears the form before leaving, so returning to the screen starts empty.
        resetForm();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_moderation)));
        startActivity(intent);
    }

    /**
     * On click reset
     */
    private void onResetClicked(DialogInterface dialog, int which) {
        resetForm();
    }

    /**
     * Check fields
     */
    private boolean checkFields() {
        if (TextUtils.isEmpty(mSummary.getText())) {
            mSummary.setError(getString(R.string.error_field_empty));
            return false;
        }

        // The summary must be 70 to 300 characters inclusive, the same bounds onTextChanged uses
        // to colour the counter.
        int length = mSummary.getText().length();
        if (length < 70 || length > 300) {
            mSummary.setError(getString(R.string.error_field_size));
            return false;
        }

        // Email is required only for anonymous users, matching onViewCreated, which shows the
        // email field only in that case.
        if (getProxy().getLoguedUser() == null) {
            if (TextUtils.isEmpty(mEmail.getText())) {
                mEmail.setError(getString(R.string.error_field_empty));
                return false;
            }
        }

        return true;
    }

    /**
     * On editor action, add a new source row
     */
    private boolean onSourceEditorAction(TextView view, int actionId, KeyEvent event) {
        // Every editor action on a source field appends a fresh row and moves focus there;
        // returning true consumes the action.
        EditText sourceField = addSourceCell();
        sourceField.requestFocus();
        return true;
    }

    private String[] getSourcesArray() {
        int size = mSourceEdit.size();
        String[] sources = new String[size];

        // Blank rows are included as empty strings, in row order.
        for (int i = 0; i < size; i++) {
            sources[i] = mSourceEdit.get(i).getText().toString();
        }

        return sources;
    }

    public static SubmitFactFragment newInstance() {
        return new SubmitFactFragment();
    }

    /**
     * Reset form
     */
    private void resetForm() {
        mSummary.setText(null);
        mDetail.setText(null);
        mEmail.setText(null);

        // Views and list are cleared together so the list never points at removed rows, then one
        // empty row is added back.
        mSources.removeAllViews();
        mSourceEdit.clear();

        addSourceCell();
    }

    /**
     * Set an error
     */
    private void setError(String[] errors, EditText editText) {
        // Only the first message is shown, and a null array leaves the field without an error. The
        // padding is reset to mediumMargin in either case.
        if (errors != null) {
            editText.setError(errors[0]);
        }

        int defaultPadding = getResources().getDimensionPixelSize(R.dimen.mediumMargin);
        editText.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
    }

    /**
     * Submit the current fact to the API
     */
    private void submitFact() {
        UI.hideKeyboard(getActivity(), mSummary.getWindowToken());
        // Shows an indeterminate progress dialog that cannot be cancelled; both callbacks dismiss
        // it when it is showing.
        mDialog = ProgressDialog.show(getActivity(), null, getString(R.string.submiting_fact), true, false);

        String email = mEmail.getText().toString();

        // The returned deferred is added to events before the callback handles the result.
        events.add(getProxy().submitFact(
                mSummary.getText().toString(),
                mDetail.getText().toString(),
                getSourcesArray(),
                email)
                .addCallback(new DeferredCallback() {
                    @Override
                    public Object onFailure(Exception e) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }

                        // Only an APIException that carries formErrors produces feedback; any
                        // other failure just dismisses the dialog.
                        if (e instanceof APIException) {
                            APIException exception = (APIException) e;

                            if (exception.formErrors != null) {
                                APIException.FormErrors formErrors = exception.formErrors;

                                if (formErrors.fielsErrors != null) {
                                    APIException.FieldError errors = formErrors.fielsErrors;

                                    setError(errors.summary, mSummary);
                                    setError(errors.details, mDetail);
                                    setError(errors.authoremail, mEmail);
                                }

                                // A form-level message takes priority; otherwise the exception's
                                // own message is shown in the alert.
                                if (!TextUtils.isEmpty(formErrors.form_errors)) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Error")
                                            .setMessage(formErrors.form_errors)
                                            .create()
                                            .show();
                                } else {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Error")
                                            .setMessage(exception.message)
                                            .create()
                                            .show();
                                }
                            }
                        }

                        return e;
                    }

                    @Override
                    public Object onSuccess(Object object) throws Exception {
                        submitSuccess();
                        return super.onSuccess(object);
                    }
                }));
    }

    /**
     * Success submiting a fact
     */
    private void submitSuccess() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        // The dialog cannot be cancelled, so the user must choose between resetting the form and
        // opening the moderation page; both choices reset the form.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.publish_success_title)
                .setMessage(R.string.publish_success_message)
                .setCancelable(false)
                .setPositiveButton(R.string.publish_success_close, (dialog, which) -> onResetClicked(dialog, which))
                .setNegativeButton(R.string.publish_success_step, (dialog, which) -> onModerationClicked(dialog, which))
                .create()
                .show();
    }

    /**
     * Add a new source cell
     */
    public EditText addSourceCell() {
        View row = UI.inflate(getActivity(), R.layout.source_edit);

        // Each new row's field gets the same editor listener, so pressing the keyboard action in
        // the last row keeps adding rows.
        EditText sourceEdit = row.findViewById(R.id.source);
        sourceEdit.setOnEditorActionListener((view, actionId, event) -> onSourceEditorAction(view, actionId, event));

        mSources.addView(row);
        mSourceEdit.add(sourceEdit);

        return sourceEdit;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores only summary, detail and email; source rows are not saved and start again from
        // one empty row.
        if (savedInstanceState != null) {
            mSummary.setText(savedInstanceState.getString("summary"));
            mDetail.setText(savedInstanceState.getString("detail"));
            mEmail.setText(savedInstanceState.getString("email"));
        }

        // The watcher is attached after the restore, so the restored text does not trigger
        // onTextChanged.
        mSummary.addTextChangedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activity_submit_fact, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_publish, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sending happens only when checkFields passes; any other item, or a failed check, goes to
        // the superclass.
        if (item.getItemId() == R.id.action_menu_send && checkFields()) {
            submitFact();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("summary", mSummary.getText().toString());
        outState.putString("detail", mDetail.getText().toString());
        outState.putString("email", mEmail.getText().toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        getActivity().setTitle(R.string.menu_new_anecdote);

        // Without a logged-in user the email field is shown and focused; otherwise it is hidden
        // and the summary takes focus.
        if (getProxy().getLoguedUser() == null) {
            emailContainer.setVisibility(View.VISIBLE);
            mEmail.requestFocus();
        } else {
            mSummary.requestFocus();
            emailContainer.setVisibility(View.GONE);
        }

        // Renders the rules string as HTML, and LinkMovementMethod makes its links respond to
        // taps.
        mRules.setText(Html.fromHtml(getString(R.string.publish_rules)));
        mRules.setMovementMethod(LinkMovementMethod.getInstance());

        // Must come after ButterKnife.bind because addSourceCell uses mSources. Fields of an
        // earlier view of this instance are dropped, so the list matches the new rows.
        mSourceEdit.clear();
        addSourceCell();
    }

    @Override()
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override()
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int size = mSummary.getText().length();

        // Shows the length against the 300-character limit, for example "120/300" in the good
        // colour or "40/300" in the bad colour.
        mFactTextCount.setText(size + "/300");
        mFactTextCount.setTextColor(getResources().getColor(size >= 70 && size <= 300 ? R.color.edittext_letter_good : R.color.edittext_letter_bad));
    }

    @Override()
    public void afterTextChanged(Editable s) {

    }
}
