package com.elrelix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;


import com.elrelix.activities.RootActivity;
import com.elrelix.adapter.items.AnecdoteListItem;
import com.elrelix.api.async.Deferred;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.ws.Proxy;
import com.elrelix.stub.ApiServer;
import com.elrelix.testing.AppRunner;
import com.revenuecat.purchases.TestBilling;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app against the API replacement; answers arrive on the main looper. */
@RunWith(AppRunner.class)
public abstract class AppTestBase {

    protected ApiServer server() {
        return AppRunner.server;
    }

    protected Proxy proxy() {
        return SCMBApp.getProxy(RuntimeEnvironment.getApplication());
    }

    /** Starts the API replacement again, freshly seeded, on the port the app calls. */
    protected void restartServer() throws IOException {
        AppRunner.server = ApiServer.start(server().getPort());
    }

    /** Starts the app from its launcher activity, with the drawer's default screen. */
    protected RootActivity launch() {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps a drawer entry, as a user does. */
    protected void openMenu(RootActivity activity, int menuId) {
        activity.findViewById(menuId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the app's Proxy, as LoginActivity does (login, then the user). */
    protected void login(String name, String password) {
        await(proxy().login(name, password));
        await(proxy().getUser(-1));
        assertTrue(proxy().isLoggued());
    }

    /** The adapter a list's rows come from, under any header/footer wrapper. */
    protected static ListAdapter rows(AbsListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        return adapter;
    }

    /** Ids of the anecdotes the list shows, in order. */
    protected static List<Integer> ids(AbsListView list) {
        List<Integer> ids = new ArrayList<>();
        ListAdapter adapter = rows(list);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof AnecdoteListItem) {
                ids.add(((AnecdoteListItem) adapter.getItem(i)).anecdote.id);
            }
        }
        return ids;
    }

    /** Waits for a Deferred and gives its result (an Exception on failure). */
    protected Object await(Deferred deferred) {
        Object[] result = {null};
        boolean[] fired = {false};
        deferred.addCallback(new DeferredBoth() {
            @Override
            public Object onBoth(Object r) {
                result[0] = r;
                fired[0] = true;
                return r;
            }
        });
        idleUntil(() -> fired[0]);
        return result[0];
    }

    /** Runs the main looper until the condition holds (requests finish on other threads). */
    protected void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    @After
    public void resetAppStatics() throws Exception {
        // This test's requests end here, not in the next test's setup.
        long end = System.currentTimeMillis() + 5000;
        while (Proxy.isRunning() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        TestBilling.setPaid(false);
        // The app keeps its Proxy and its count of running requests in statics; the next test's
        // app starts afresh.
        Field proxy = SCMBApp.class.getDeclaredField("mProxy");
        proxy.setAccessible(true);
        proxy.set(null, null);
        Field running = Proxy.class.getDeclaredField("mRunningCount");
        running.setAccessible(true);
        running.set(null, 0);
        // Material keeps the snackbar on screen in a static, and ButterKnife its click debounce; a
        // snackbar or a click left by this test would hold back the next test's.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        Field clicks = DebouncingOnClickListener.class.getDeclaredField("enabled");
        clicks.setAccessible(true);
        clicks.set(null, true);
    }
}
