/*
 * Base activity that forwards each lifecycle callback to its ActivityEvents instance, sets up the
 * toolbar and theme, and shows login and logout result toasts. onCreate, onStart, onResume and
 * onPause call super before notifying listeners, while onStop and onDestroy notify listeners
 * before calling super. Subclasses set their layout through setContentView, which also installs
 * the toolbar as the action bar.
 */
package com.elrelix.generic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elrelix.R;
import com.elrelix.activities.RootActivity;
import com.elrelix.api.ws.Proxy;
import com.elrelix.fragments.SettingsFragment;
import com.elrelix.utils.Logger;
import com.elrelix.utils.UI;

/**
 * Activity generique de cet appli
 */
public abstract class SCMBActivity extends AppCompatActivity {

  /**
   * Used by ActivityEvents and NeedLoginDialog when they start ChooseLoginActivity; the result is
   * handled in onActivityResult below.
   */
  public static final int REQUEST_LOGIN = 10;
  public static final int REQUEST_LOGOUT = 11;

  protected Logger log = new Logger(SCMBActivity.class);

  /**
   * Created during field initialization with this activity; the constructor only stores the
   * reference, so creating it before onCreate is fine.
   */
  public ActivityEvents events = new ActivityEvents(this);
  /**
   * Alias for this, for code in inner classes or lambdas that needs the activity.
   */
  public final SCMBActivity activity = this;

  protected SharedPreferences sharedPreferences;

  private Toolbar toolbar;

  /**
   * Retoune la couche réseau
   */
  public Proxy getProxy() {
    return events.getProxy();
  }

  /**
   * The view is looked up once and cached; if the layout has no R.id.toolbar, null is returned and
   * the lookup is tried again on the next call. Every activity except RootActivity gets a
   * white-tinted back arrow.
   */
  public Toolbar getToolbar() {
    if (toolbar == null) {
      toolbar = findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        if (!(this instanceof RootActivity)) {
          toolbar.setNavigationIcon(UI.getTintedDrawable(this, getResources(), R.drawable.abc_ic_ab_back_material, android.R.color.white));
        }
      }
    }
    return toolbar;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    events.fireActivityResult(requestCode, resultCode, data);

    if (requestCode == SCMBActivity.REQUEST_LOGOUT) {
      // For both login and logout, RESULT_FIRST_USER is the only result that shows a success
      // toast; any other code shows nothing.
      if (resultCode == RESULT_FIRST_USER) {
        Toast.makeText(this, R.string.toast_success_logout, Toast.LENGTH_SHORT).show();
      }
    }
    else if (requestCode == SCMBActivity.REQUEST_LOGIN) {
      if (resultCode == RESULT_FIRST_USER) {
        Toast.makeText(this, R.string.toast_success_login, Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so that the views created afterwards use the day or
    // night style.
    boolean nightMode = SettingsFragment.isNightModeActivated(this);
    setTheme(nightMode ? R.style.Theme_App_NightMode : R.style.Theme_App);
    super.onCreate(savedInstanceState);
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    events.fireCreate(this, savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    events.fireDestroy(this);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's home or up button simply finishes this activity.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    events.firePause(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    events.fireResume(this);
  }

  /**
   * Lance l'event onStart de l'activité
   */
  @Override
  protected void onStart() {
    super.onStart();
    events.fireStart(this);
  }

  /**
   * Lance l'event onStop de l'activité
   */
  @Override
  protected void onStop() {
    events.fireStop(this);
    super.onStop();
  }

  /**
   * Every layout set by resource id also triggers getToolbar, so the toolbar is installed right
   * after inflation; setMainContentView goes through this path too.
   */
  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    getToolbar();
  }

  public void setMainContentView(int layoutResID) {
    setContentView(layoutResID);
  }

  protected int getLayoutId() {
    return 0;
  }

  public enum AnecdoteListType {
    NEW, TOP, RANDOM, STARED, COMMENT, UNREAD, COMMENT_ANSWERED, COMMENT_FOLLOWED, BLOG, RELATED, IDS, USER, TAGS
  }
}
