/*
 * Asks the user to sign in before an action that needs an account, with the action given as one of
 * the int constants. getMessage maps the constant to a string resource naming the action and puts
 * it into the shared need-login message. showForReason builds the dialog: its connect button
 * starts ChooseLoginActivity for result with REQUEST_LOGIN and passes the same constant under the
 * REDIRECT extra.
 */
package com.elrelix.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.elrelix.R;
import com.elrelix.activities.ChooseLoginActivity;

public class NeedLoginDialog {

  /**
   * Extra key under which the action constant is passed to ChooseLoginActivity.
   */
  public static final String REDIRECT = "redirect";
  public static final int READ_FAVORITES = 1;
  public static final int ADD_FAVORITES = 2;
  public static final int COMMENT = 3;
  public static final int ANSWER = 4;
  public static final int VOTE = 5;
  public static final int SUSCRIBE = 6;
  public static final int READ_UNREAD = 7;
  public static final int MODERATE = 8;
  public static final int READ_COMMENT = 9;

  /**
   * For example, VOTE (5) selects need_login_vote, and that string becomes the format argument of
   * need_login_message.
   */
  private static String getMessage(Context context, int redirect) {
    int id = 0;
    switch (redirect) {
      case READ_FAVORITES:
        id = R.string.need_login_read_favorite;
        break;
      case ADD_FAVORITES:
        id = R.string.need_login_add_favorite;
        break;
      case COMMENT:
        id = R.string.need_login_comment;
        break;
      case VOTE:
        id = R.string.need_login_vote;
        break;
      case ANSWER:
        id = R.string.need_login_answer;
        break;
      case SUSCRIBE:
        id = R.string.need_login_suscribe;
        break;
      case READ_UNREAD:
        id = R.string.need_login_read_unread;
        break;
      case READ_COMMENT:
        id = R.string.need_login_read_comment;
        break;
      case MODERATE:
        id = R.string.need_login_moderate;
        break;
    }
    return context.getString(R.string.need_login_message, context.getString(id));
  }

  /**
   * The cancel button has no listener, so it only closes the dialog.
   */
  public static void showForReason(final Activity activity, final int redirect) {
    new AlertDialog.Builder(activity).setTitle(R.string.need_login_title)
        .setPositiveButton(R.string.need_login_connect, (dialog, which) -> activity.startActivityForResult(new Intent(activity, ChooseLoginActivity.class)
            .putExtra(REDIRECT, redirect), SCMBActivity.REQUEST_LOGIN))
        .setNegativeButton(android.R.string.cancel, null).setMessage(getMessage(activity, redirect))
        .create()
        .show();
  }
}
