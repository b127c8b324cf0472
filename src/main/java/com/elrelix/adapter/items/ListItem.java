package com.elrelix.adapter.items;

import android.content.Context;
import android.view.View;

public abstract class ListItem {

    public String getName() {
        return null;
    }

    public void onClick(View v, int pos) {

    }

    public abstract View render(View view, Context c);

    public boolean onLongClick() {
        return false;
    }

    public abstract boolean isEnabled();
}
