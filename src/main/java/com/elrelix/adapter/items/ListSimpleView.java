package com.elrelix.adapter.items;

import android.content.Context;
import android.view.View;

public class ListSimpleView extends ListItem {

    public final View view;

    public ListSimpleView(View view){
        this.view = view;
    }

    @Override
    public View render(View convertView, Context context) {
        return view;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
