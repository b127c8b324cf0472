package com.elrelix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrelix.stub.ApiServer;
import com.elrelix.testing.AppRunner;

import org.junit.After;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Runs the app against the API replacement; answers arrive on the main looper. */
@RunWith(AppRunner.class)
public abstract class AppTestBase {

    protected ApiServer server() {
        return AppRunner.server;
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
    public void forgetProxy() throws Exception {
        // The app keeps its Proxy in a static; the next test's app makes its own.
        Field proxy = SCMBApp.class.getDeclaredField("mProxy");
        proxy.setAccessible(true);
        proxy.set(null, null);
    }
}
