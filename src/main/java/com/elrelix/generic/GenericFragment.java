/*
 * Base fragment that creates its own ActivityEvents for the host activity in onAttach and uses it
 * to reach the proxy, so getProxy works only after attachment.
 */
package com.elrelix.generic;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elrelix.api.ws.Proxy;

/**
 * Fragment générique qui contient un broker d'event pour l'activité
 */
public class GenericFragment extends Fragment {

  public ActivityEvents events;

  protected View mRoot;

  public Proxy getProxy() {
    return events.getProxy();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast requires the host to be a FragmentActivity.
    events = new ActivityEvents((FragmentActivity) activity);
  }

}
