package com.elrelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;

import com.elrelix.activities.RootActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReadingTest extends AppTestBase {

    @Test
    public void startShowsLatestAnecdotesAndHighlightedNews() {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        idleUntil(() -> SCMBApp.sHighlighted != null);
        AbsListView list = activity.findViewById(R.id.list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 5);
        assertNotNull(SCMBApp.sHighlighted.title);
    }
}
