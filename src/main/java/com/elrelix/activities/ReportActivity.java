/*
 * Opens a contact form prefilled with a report about either a comment or a user. Callers build the
 * Intent with one of the two factory methods, which store the report type and the reported object
 * as serializable extras. onCreate reads the type back and formats the matching message with the
 * object's id and text. It then hosts a ContactFragment holding that message.
 */
package com.elrelix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elrelix.R;
import com.elrelix.api.model.AnecdoteComment;
import com.elrelix.api.model.User;
import com.elrelix.fragments.ContactFragment;
import com.elrelix.generic.SCMBActivity;

public class ReportActivity extends SCMBActivity {
    /**
     * Extra keys shared by the factory methods and onCreate; both sides must use the same names.
     */
    public static String TYPE_KEY = "type";
    public static String COMMENT_KEY = "comment";
    public static String USER_KEY = "user";

    public enum Type {
        REPORT_COMMENT,
        REPORT_USER
    }

    public static Intent createReportCommentIntent(Context ctx, AnecdoteComment comment) {
        return new Intent(ctx, ReportActivity.class)
                .putExtra(TYPE_KEY, Type.REPORT_COMMENT)
                .putExtra(COMMENT_KEY, comment);
    }

    public static Intent createReportUserIntent(Context ctx, User user) {
        return new Intent(ctx, ReportActivity.class)
                .putExtra(TYPE_KEY, Type.REPORT_USER)
                .putExtra(USER_KEY, user);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report);

        Type type = (Type)getIntent().getSerializableExtra(TYPE_KEY);
        // An Intent without a type closes the screen at once.
        if (type == null) {
            finish();
            return;
        }

        ContactFragment fragment = null;
        switch (type) {
            case REPORT_COMMENT:
                AnecdoteComment comment = (AnecdoteComment)getIntent().getSerializableExtra(COMMENT_KEY);
                // The report text is the contact_report_comment format string filled in with the
                // comment's id and body.
                fragment = ContactFragment.newInstance(getString(R.string.contact_report_comment,
                        comment.getId(), comment.getBody()));
                break;
            case REPORT_USER:
                User user = (User)getIntent().getSerializableExtra(USER_KEY);
                // The user report is filled in the same way, with the user's id and username.
                fragment = ContactFragment.newInstance(getString(R.string.contact_report_user,
                        user.getId(),user.getUsername()));
                break;
            default:
                throw  new IllegalArgumentException("wrong type");
        }
        // On recreation the fragment manager restores the earlier fragment, so the new one is
        // added only the first time and no second copy appears.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.vc_ll_content, fragment)
                    .commit();
        }
    }
}
