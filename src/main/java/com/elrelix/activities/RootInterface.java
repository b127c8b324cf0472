/*
 * Operations a root screen exposes: loading tags, the category chooser, popping back, and the
 * rating prompt.
 */
package com.elrelix.activities;

import com.elrelix.generic.SCMBActivity;

public interface RootInterface {

    void loadTags(SCMBActivity.AnecdoteListType type);

    void openCatChooser();

    void popBack();

    void showRatePopup();
}
