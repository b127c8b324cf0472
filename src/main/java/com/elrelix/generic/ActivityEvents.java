/*
 * Collects per-activity listeners, broadcast receivers and pending Deferred calls, and relays the
 * host activity's lifecycle callbacks to them. The owning activity or fragment calls the fire*
 * methods from its own lifecycle methods. Each fire* method walks the ActivityEvent list in the
 * order listeners were added, and catches a listener's exception so the remaining listeners still
 * run. Deferreds passed to add are counted in pendings_ until they complete, and their errors go
 * through handleError, which shows a message and turns them into cancellations. fireDestroy is the
 * teardown step: it unregisters receivers, cancels the Deferreds still counted and empties the
 * table.
 */
package com.elrelix.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.elrelix.R;
import com.elrelix.SCMBApp;
import com.elrelix.activities.ChooseLoginActivity;
import com.elrelix.activities.LoginActivity;
import com.elrelix.api.async.CancelledException;
import com.elrelix.api.async.Deferred;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.utils.CacheUtil;
import com.elrelix.api.ws.APIException;
import com.elrelix.api.ws.ErrorCode;
import com.elrelix.api.ws.Proxy;
import com.elrelix.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Gère la suscription aux events des fragments pour différentes activités
 */
public class ActivityEvents {
  /**
   * Static, so it is shared by every ActivityEvents instance; handleError sets it to true after
   * showing the re-authentication dialog, and this class never sets it back to false.
   */
  public static boolean isAuthFailHandled = false;
  public static final Logger log = new Logger(ActivityEvents.class);

  private List<ActivityEvent> events_ = new ArrayList<>();
  /**
   * Created lazily by addReceiver and reset to null by unregisterReceivers, so null means no
   * receiver is currently tracked.
   */
  private HashSet<BroadcastReceiver> receivers_;
  /**
   * Maps each Deferred to the number of add calls still waiting on it; for example, two add calls
   * on the same d store 2, the first completion callback lowers it to 1, and the second removes
   * the entry.
   */
  private HashMap<Deferred, Integer> pendings_ = new HashMap<>();
  FragmentActivity mActivity;
  private int mLoadingCount;

  public ActivityEvents(FragmentActivity activity) {
    mActivity = activity;
  }

  /**
   * Has the DialogInterface.OnClickListener shape so it can serve as a dialog button handler; both
   * arguments are ignored, and the login result comes back to the activity with REQUEST_LOGIN.
   */
  private void startLoginForResult(DialogInterface dialogInterface, int i) {
    mActivity.startActivityForResult(new Intent(mActivity, ChooseLoginActivity.class), SCMBActivity.REQUEST_LOGIN);
  }

  private void unregisterReceivers() {
    if (receivers_ == null)
      return;

    // Each receiver is unregistered on its own, so one failure is logged and the others are still
    // released.
    for (BroadcastReceiver r : receivers_) {
      try {
        mActivity.unregisterReceiver(r);
      }
      catch (Exception e) {
        log.error("Unable to unregister receiver", e);
      }
    }
    receivers_ = null;
  }

  /**
   * Same as add(d, false), so timeout and network errors still produce a toast.
   */
  public Deferred add(Deferred d) {
    return add(d, false);
  }

  /**
   * The receiver is remembered so fireDestroy or removeReceiver can unregister it later;
   * registering the same receiver twice keeps a single entry in the set.
   */
  public void addReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
    if (receivers_ == null) {
      receivers_ = new HashSet<>();
    }
    receivers_.add(receiver);
    mActivity.registerReceiver(receiver, intentFilter);
  }

  /**
   * Journalise le résultat reçu par l'activité et ses extras
   */
  public void fireActivityResult(int request, int result, Intent data) {

    log.debug(mActivity.getLocalClassName() + "::onActivityResult");
    // The extras are walked only when debug logging is on and an Intent was returned.
    if (!log.isDebugEnabled() || data == null)
      return;

    Bundle extras = data.getExtras();
    if (extras != null) {
      for (String key : extras.keySet()) {
        log.debug(key + " = " + extras.get(key));
      }
    }
  }

  /**
   * Lance l'event onCreate du fragment
   */
  public void fireCreate(Activity activity, Bundle savedInstanceState) {

    log.debug(mActivity.getLocalClassName() + "::onCreate");
    // The proxy is pointed at the activity before any listener's onCreate runs.
    getProxy().setCurrentActivity(activity);

    // If a listener throws, the exception is caught so later listeners still get the call; the
    // warning is written only when debug logging is enabled.
    for (ActivityEvent e : events_) {
      try {
        e.onCreate(activity, savedInstanceState);
      }
      catch (Exception ex) {
        if (log.isDebugEnabled())
          log.warn("fireCreate failed", ex);
      }
    }
  }

  /**
   * Lance l'event onDestroy du fragment
   */
  public void fireDestroy(Activity activity) {

    log.debug(mActivity.getLocalClassName() + "::release");
    // Receivers are released before the listeners receive onDestroy.
    unregisterReceivers();
    for (ActivityEvent e : events_) {
      try {
        e.onDestroy(activity);
      }
      catch (Exception ex) {
        if (log.isDebugEnabled())
          log.warn("fireDestroy failed", ex);
      }
    }
    // Every Deferred still in the table is cancelled once, whatever its count, and the table is
    // then cleared.
    for (Deferred d : pendings_.keySet()) {
      d.cancel();
    }
    pendings_.clear();
    // The cache cleanup starts only when this activity is the root of its task.
    if (mActivity.isTaskRoot()) {
      CacheUtil.cleanCacheAsync(mActivity);
    }
  }

  /**
   * Lance l'event onPause du fragment
   */
  public void firePause(Activity activity) {

    log.debug(mActivity.getLocalClassName() + "::onPause");

    for (ActivityEvent e : events_) {
      try {
        e.onPause(activity);
      }
      catch (Exception ex) {
        if (log.isDebugEnabled())
          log.warn("firePause failed", ex);
      }
    }
  }

  /**
   * Lance l'event onResume du fragment
   */
  public void fireResume(Activity activity) {

    log.debug(mActivity.getLocalClassName() + "::onResume");

    for (ActivityEvent e : events_) {
      try {
        e.onResume(activity);
      }
      catch (Exception ex) {
        if (log.isDebugEnabled())
          log.warn("fireResume failed", ex);
      }
    }
  }

  /**
   * Lance l'event onSaveInstanceState du fragment
   */
  public void fireSave(Activity activity, Bundle bundle) {

    log.debug(mActivity.getLocalClassName() + "::onSaveInstanceState");

    for (ActivityEvent e : events_) {
      try {
        e.onSaveInstanceState(activity, bundle);
      }
      catch (Exception ex) {
        if (log.isDebugEnabled())
          log.warn("fireSave failed", ex);
      }
    }
  }

  /**
   * Lance l'event onStart du fragment
   */
  public void fireStart(Activity activity) {
    for (ActivityEvent e : events_) {
      try {
        e.onStart(activity);
      }
      catch (Exception ex) {
        if (log.isDebugEnabled())
          log.warn("fireStart failed", ex);
      }
    }
  }

  /**
   * Lance l'event onStop du fragment
   */
  public void fireStop(Activity activity) {

    log.debug(mActivity.getLocalClassName() + "::onStop");
    for (ActivityEvent e : events_) {
      try {
        e.onStop(activity);
      }
      catch (Exception ex) {
        if (log.isDebugEnabled())
          log.warn("fireStop failed", ex);
      }
    }
  }

  public Proxy getProxy() {
    return SCMBApp.getProxy(mActivity);
  }

  /**
   * A CancelledException is returned unchanged. Any other error is replaced by a new
   * CancelledException after the matching message, if any, is shown; an error that is not an
   * APIException is logged first. With ignoreNetworkErrors, network errors show no message.
   */
  public Throwable handleError(Throwable error, boolean ignoreNetworkErrors) {

    if (error instanceof CancelledException) {
      return error;
    }

    if (error instanceof APIException) {
      APIException ae = (APIException) error;
      // The HTTP code is checked before the error code, so an unauthorized response marks the
      // session expired and shows the server's message, whatever its errorCode, then ends at the
      // final return.
      if (ae.httpCode == ErrorCode.NOT_AUTHORIZED) {
        getProxy().sessionExpired();
        Toast.makeText(mActivity, ae.message, Toast.LENGTH_LONG).show();
      }
      else {
        // codes 4104 à 4106 : message du serveur à afficher tel quel
        if (ae.errorCode >= ErrorCode.BEGIN_BAN_RANGE && ae.errorCode <= ErrorCode.END_BAN_RANGE) {
          Toast.makeText(mActivity, ae.message, Toast.LENGTH_LONG).show();
          return new CancelledException();
        }
        else if (ae.errorCode == ErrorCode.BAD_LOGIN) {
          getProxy().sessionExpired();
          return new CancelledException();
        }
        else if (ae.errorCode == ErrorCode.NEED_LOGIN) {
          // The static flag allows this block to run at most once across all instances, and never
          // from LoginActivity; the error is still turned into a cancellation when the block is
          // skipped.
          if (!isAuthFailHandled && !(mActivity instanceof LoginActivity)) {
            new AlertDialog.Builder(mActivity).setTitle(R.string.dialog_title_connection)
                .setMessage(R.string.dialog_need_to_reauthenticate)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> startLoginForResult(dialogInterface, i)).setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
            // The stored token and user are removed and written synchronously with commit, and the
            // proxy drops its token as well; pressing OK starts ChooseLoginActivity through
            // startLoginForResult.
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
            prefs.remove("token");
            prefs.remove("api_user");
            prefs.commit();
            getProxy().removeToken();
            isAuthFailHandled = true;
          }
          return new CancelledException();
        }
        else if (ae.errorCode == ErrorCode.TIME_OUT && !ignoreNetworkErrors) {
          Toast.makeText(mActivity, R.string.toast_error_server_not_responding,
              Toast.LENGTH_LONG).show();
        }
        else if (ae.errorCode == ErrorCode.NETWORK && !ignoreNetworkErrors) {
          Toast.makeText(mActivity, R.string.toast_error_network,
              Toast.LENGTH_SHORT).show();
        }
        else if (ae.errorCode == ErrorCode.PARSING_ERROR) {
          Toast.makeText(mActivity, R.string.toast_error_parsing,
              Toast.LENGTH_SHORT).show();
        }
        else if (ae.errorCode == ErrorCode.MALFORMED_URL) {
          Toast.makeText(mActivity, R.string.toast_error_malformed,
              Toast.LENGTH_SHORT).show();
        }
        else if (ae.errorCode == ErrorCode.PROTOCOL_EXCEPTION) {
          Toast.makeText(mActivity, R.string.toast_error_protocol,
              Toast.LENGTH_SHORT).show();
        }
      }
    } else {
      log.error("Error replaced by a cancellation", error);
    }

    // API error codes that match no branch reach this line without any message.
    return new CancelledException();
  }

  /**
   * List.remove drops only the first occurrence, so a listener added twice still receives events
   * once after a single remove.
   */
  public void remove(ActivityEvent e) {
    events_.remove(e);
  }

  /**
   * Only receivers registered through addReceiver are unregistered; a null receiver or an unknown
   * one is ignored.
   */
  public void removeReceiver(BroadcastReceiver receiver) {
    if (receiver != null && receivers_ != null && receivers_.contains(receiver)) {
      mActivity.unregisterReceiver(receiver);
      receivers_.remove(receiver);
    }
  }

  public void showSCMBPopup(String tag, SCMBDialogFragment popup) {
    FragmentTransaction transaction = mActivity.getSupportFragmentManager()
        .beginTransaction();
    // A fragment already using the same tag is removed in the same transaction, so at most one
    // popup per tag is shown.
    Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    if (prev != null) {
      transaction.remove(prev);
    }
    // Putting the transaction on the back stack means popping the back stack undoes it.
    transaction.addToBackStack(null);

    popup.show(transaction, tag);
  }

  public Deferred add(final Deferred d, final boolean ignoreNetworkErrors) {
    if (d != null) {

      // Counts how many times this Deferred was registered; each add call also attaches its own
      // callback, which lowers the count once.
      Integer count = pendings_.get(d);
      if (count != null) {
        pendings_.put(d, count + 1);
      }
      else {
        pendings_.put(d, 1);
      }

      d.addCallback(new DeferredBoth() {
        @Override
        public Object onBoth(Object result) {
          // The count can be missing if fireDestroy already cleared the table; in that case
          // nothing is changed here.
          Integer count = pendings_.get(d);
          if (count != null) {
            if (count > 1)
              pendings_.put(d, count - 1);
            else
              pendings_.remove(d);
          }
          // The error is replaced by handleError's result, so callbacks after this one receive a
          // CancelledException instead of the original exception.
          if (result instanceof Exception)
              result = handleError((Exception) result, ignoreNetworkErrors);
          return result;
        }
      });
    }
    return d;
  }

  /**
   * Duplicates are allowed; a listener added twice is called twice for each event.
   */
  public void add(ActivityEvent e) {
    events_.add(e);
  }
}
