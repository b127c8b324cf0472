/*
 * Base dialog fragment that, in onAttach, creates an ActivityEvents for its host activity and
 * loads the default shared preferences. In onCreate it switches to a title-less light
 * device-default dialog style. getProxy depends on onAttach having run, and
 * ActivityEvents.showSCMBPopup is one way such a dialog is displayed.
 */
package com.elrelix.generic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.elrelix.api.ws.Proxy;
import com.elrelix.utils.Logger;

/**
 * Fragment générique qui contient un broker d'event pour l'activité
 */
public class SCMBDialogFragment extends DialogFragment {

  public ActivityEvents activityEvents;
  protected SharedPreferences sharedPreferences;
  public Logger log = new Logger(SCMBDialogFragment.class);

  public Proxy getProxy() {
    return activityEvents.getProxy();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast requires the host to be a FragmentActivity.
    activityEvents = new ActivityEvents((FragmentActivity) activity);
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int style = DialogFragment.STYLE_NO_TITLE;
    int theme;
    theme = android.R.style.Theme_DeviceDefault_Light_Dialog;
    // The style is applied in onCreate, before the dialog is built, so it takes effect.
    setStyle(style, theme);
  }
}
