/*
 * List fragment that, in onAttach, creates an ActivityEvents for its host activity and loads the
 * default shared preferences. getProxy and mPrefs can be used only after attachment, and the host
 * must be a FragmentActivity for the cast to succeed.
 */
package com.elrelix.generic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.elrelix.api.ws.Proxy;

/**
 * Fragment générique qui contient un broker d'event pour l'activité
 */
public class GenericListFragment extends ListFragment {

  protected ActivityEvents events;
  protected SharedPreferences mPrefs;

  public Proxy getProxy() {
    return events.getProxy();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    events = new ActivityEvents((FragmentActivity) activity);
    mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
  }

}
