package com.elrelix.generic;

import android.app.Activity;
import android.os.Bundle;

/**
 * Listener of an activity's life cycle, called by ActivityEvents for each event it fires.
 */
public interface ActivityEvent {

  void onCreate(Activity activity, Bundle savedInstanceState);

  void onDestroy(Activity activity);

  void onPause(Activity activity);

  void onResume(Activity activity);

  void onSaveInstanceState(Activity activity, Bundle bundle);

  void onStart(Activity activity);

  void onStop(Activity activity);
}
