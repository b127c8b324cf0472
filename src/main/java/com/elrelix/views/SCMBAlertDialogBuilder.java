/*
 * Builds AlertDialogs in the device default dark theme when night mode is on in the settings, else
 * light, and gives any list the constructor's divider drawable at a height from UI.px(context,
 * 1.0F).
 */
package com.elrelix.views;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;

import com.elrelix.fragments.SettingsFragment;
import com.elrelix.utils.UI;

public class SCMBAlertDialogBuilder extends AlertDialog.Builder {

    private int mDivider;

    public SCMBAlertDialogBuilder(final Context context, final int divider) {
        super(context, SettingsFragment.isNightModeActivated(context) ?
                AlertDialog.THEME_DEVICE_DEFAULT_DARK :
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        mDivider = divider;
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        ListView listView = dialog.getListView();
        // The list view is null for dialogs without items, so only list dialogs get the divider.
        if (listView != null) {
            listView.setDivider(listView.getContext().getResources().getDrawable(mDivider));
            listView.setDividerHeight(UI.px(listView.getContext(), 1.0F));
        }
        return dialog;
    }
}
