/*
 * Lets the user write a top-level comment, a reply to an existing comment, or an edit of a comment
 * on a fact or an anecdote, and posts it through the proxy. The factory methods pack the target
 * id, the fact flag, the optional comment and the edit flag into arguments, and onCreate reads
 * them back into fields. The layout, the title target and the send trigger (menu item or button)
 * all follow UI.isTabletLandscape. Views are bound in onViewCreated, so onActivityCreated can use
 * them. sendComment calls the edit or create endpoint, shows a progress dialog, and on success
 * hands the result to the Callback; on failure it maps API form errors onto the text field or an
 * alert.
 */
package com.elrelix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrelix.R;
import com.elrelix.SCMBApp;
import com.elrelix.api.async.Deferred;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.AnecdoteComment;
import com.elrelix.api.model.parser.ObjectParser;
import com.elrelix.api.ws.APIException;
import com.elrelix.api.ws.Proxy;
import com.elrelix.generic.SCMBDialogFragment;
import com.elrelix.utils.UI;
import com.elrelix.views.CommentView;

public class CommentFragment extends SCMBDialogFragment {

    /**
     * Receives the sent comment. onAttach fills it from the host activity unless setCallback
     * already set one, and onDetach clears it, so a reply that arrives after detach is not
     * delivered.
     */
    private Callback mCallback;
    @BindView(R.id.source_comment)
    CommentView mCommentView;
    @BindView(R.id.rules)
    TextView mRules;
    /**
     * In edit mode this is the comment being edited, whose id and body are used. Otherwise it is
     * the comment being replied to, or null for a top-level comment.
     */
    private AnecdoteComment mComment;
    @BindView(android.R.id.edit)
    EditText mCommentText;
    @BindView(R.id.from_comment)
    @Nullable
    View fromCommentLayout;
    /**
     * Shown while a send is in flight. It is dismissed in both deferred callbacks and in
     * onDestroy.
     */
    private ProgressDialog mDialog;
    @BindView(R.id.fa_tv_title)
    @Nullable
    TextView mTitleView;
    @BindView(R.id.sendComment)
    @Nullable
    View mSendComment;
    /**
     * Set only when the phone menu is inflated. It is disabled during a send to block a second
     * request and re-enabled on either outcome; in tablet landscape it stays null.
     */
    private MenuItem mSendMenuItem;
    private boolean isForEdit = false;
    private int mId; //fact id or anecdote id
    private boolean isFact = true; //if fact, target is fact ; else anecdote


    /**
     * Edit mode: comment must be non-null, because onActivityCreated reads its body and
     * sendComment its id. The edit call itself does not use the stored id.
     */
    public static CommentFragment newInstanceEdit(int anecdoteId, boolean isFact, AnecdoteComment comment) {
        CommentFragment fgt = new CommentFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("comment", comment);
        arg.putBoolean("isFact", isFact);
        arg.putInt("id", anecdoteId);
        arg.putBoolean("isForEdit", true);
        fgt.setArguments(arg);
        return fgt;
    }


    /**
     * Reply mode: comment is the parent whose id is sent with the new comment; a null comment
     * behaves like the two-argument overload.
     */
    public static CommentFragment newInstance(int anecdoteId, boolean isFact, AnecdoteComment comment) {
        CommentFragment fgt = new CommentFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("comment", comment);
        arg.putBoolean("isFact", isFact);
        arg.putInt("id", anecdoteId);
        fgt.setArguments(arg);
        return fgt;
    }

    /**
     * Top-level comment: with no "comment" argument mComment stays null, so sendComment sends -1
     * as the parent id and the quoted-comment block is hidden.
     */
    public static CommentFragment newInstance(int factId, boolean isFact) {
        CommentFragment fgt = new CommentFragment();
        Bundle arg = new Bundle();
        arg.putBoolean("isFact", isFact);
        arg.putInt("id", factId);
        fgt.setArguments(arg);
        return fgt;
    }

    /**
     * Hides the keyboard before the modal dialog appears, then chooses the call from isForEdit.
     * Both callbacks undo the UI locks (dialog, disabled menu item) before doing anything else.
     */
    private void sendComment() {
        UI.hideKeyboard(getActivity(), mCommentText.getWindowToken());
        if (mSendMenuItem != null) mSendMenuItem.setEnabled(false);

        Deferred d;

        if (isForEdit) {
            d = getProxy().editCommentAnecdote(isFact, mComment.getId(), mCommentText.getText().toString());
        } else {
            Proxy proxy = getProxy();
            // -1 stands for "no parent comment" when this is not a reply.
            d = proxy.commentAnecdote(isFact, mId, mComment != null ? mComment.getId() : -1, mCommentText.getText().toString());
        }

        // Indeterminate and not cancelable, so the user cannot dismiss it while the request runs.
        mDialog = ProgressDialog.show(getActivity(), null, getString(R.string.sending_comment), true, false);
        activityEvents.add(d.addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object result) throws Exception {
                if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                if (mSendMenuItem != null) mSendMenuItem.setEnabled(true);
                Intent i = new Intent();
                // Both branches put the same "newComment" extra, so fact and anecdote results
                // reach the caller in the same form.
                if (isFact) {
                    i.putExtra("newComment", ObjectParser.GetObjectAsString(result));
                } else {
                    i.putExtra("newComment", ObjectParser.GetObjectAsString(result));
                }


                if (mCallback != null) {
                    mCallback.commentSent(i);
                    // Dismisses only in tablet landscape, where the fragment uses the dialog
                    // layout, and only when a callback was present. Otherwise closing is left to
                    // the callback's owner.
                    if (UI.isTabletLandscape(getActivity())) dismiss();
                }

                return super.onSuccess(result);
            }

            @Override
            public Object onFailure(Exception ex) throws Exception {
                if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                if (mSendMenuItem != null) mSendMenuItem.setEnabled(true);

                // Failures that are not APIException show nothing here and go straight to the base
                // onFailure.
                if (ex instanceof APIException) {
                    APIException exception = (APIException) ex;
                    APIException.FormErrors formErrors = exception.formErrors;
                    if (formErrors != null) {
                        // A body-field error is shown inline on the text box, first message only.
                        // Otherwise the form-wide message is shown in an alert, falling back to
                        // the exception's own message when that is empty.
                        if (formErrors.fielsErrors != null && formErrors.fielsErrors.body != null) {
                            mCommentText.setError(formErrors.fielsErrors.body[0]);
                        } else {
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


                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Error")
                                .setMessage(exception.message)
                                .create()
                                .show();
                    }
                }
                return super.onFailure(ex);
            }
        }));
    }

    /**
     * Runs after onViewCreated has bound the views. In tablet landscape the title goes to the
     * layout's own title view; otherwise it is set on the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int titleRes = isForEdit ? R.string.title_activity_edit : R.string.title_activity_comment;

        if (UI.isTabletLandscape(getActivity())) {
            mTitleView.setText(titleRes);
        } else {
            getActivity().setTitle(titleRes);
        }

        if (isForEdit) {
            // Edit mode prefills the box with the existing body and does not touch the
            // quoted-comment block.
            mCommentText.setText(mComment.getBody());
        } else {
            // When replying, the parent comment is shown read-only with its action buttons hidden;
            // for a top-level comment the block is hidden.
            fromCommentLayout.setVisibility(mComment != null ? View.VISIBLE : View.GONE);
            if (mComment != null) {
                mCommentView.setComment(mComment);
                mCommentView.setActionButtonContainerVisibility(false);
            }
        }

        // Tablet landscape inflates no options menu (see onCreateOptionsMenu), so the layout's
        // send button triggers sending instead.
        if (UI.isTabletLandscape(getActivity())) {
            mSendComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendComment();
                }
            });
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A callback supplied through setCallback before attach is kept; only when none was set
        // must the activity implement Callback.
        if (mCallback == null) {
            try {
                mCallback = (Callback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.getClass().getSimpleName() + " must implements " + Callback.class.getName());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the send item can appear. The fallbacks when
        // an argument is missing are id -1, not edit, and fact.
        setHasOptionsMenu(true);
        Bundle b = getArguments();
        if (b != null) {
            mComment = (AnecdoteComment) b.getSerializable("comment");
            mId = b.getInt("id", -1);
            isForEdit = b.getBoolean("isForEdit", false);
            isFact = b.getBoolean("isFact", true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!UI.isTabletLandscape(getActivity())) {
            inflater.inflate(R.menu.activity_comment, menu);
            mSendMenuItem = menu.findItem(R.id.action_menu_send);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must use the same tablet check as the other methods, so that the optional title
        // view and send button exist whenever they are used.
        return inflater.inflate(UI.isTabletLandscape(inflater.getContext()) ? R.layout.fragment_dialog_comment : R.layout.fragment_comment, container, false);
    }


    @Override
    public void onDestroy() {
        // The progress dialog belongs to the activity's window, so it goes before the activity.
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        mCallback = null;
        super.onDetach();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_menu_send) {
            sendComment();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * When config has static pages, the rules string is formatted with the policy value and
     * rendered as HTML with clickable links. Otherwise the layout's own text stays.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        if (SCMBApp.config.static_pages != null) {
            mRules.setText(Html.fromHtml(String.format(getString(R.string.comment_rules), SCMBApp.config.static_pages.policy)));
            mRules.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }


    /**
     * Can be called before attach; onAttach then leaves this callback in place instead of casting
     * the activity.
     */
    public void setCallback(Callback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * commentSent gets an Intent whose "newComment" extra holds the server result as serialized by
     * ObjectParser.
     */
    public interface Callback {

        public void commentSent(Intent i);
    }
}
