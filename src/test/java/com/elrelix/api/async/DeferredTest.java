/*
 * Checks how a Deferred passes values down its callback chain, in two tests under the app's
 * Robolectric runner. A callback's return value or thrown exception becomes what the next callback
 * receives. A Deferred returned from a callback holds the chain until it fires, and cancel ends
 * the chain with a CancelledException.
 */
package com.elrelix.api.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrelix.testing.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

// The app's runner: Robolectric shares one sandbox between runners of equal configuration.
@RunWith(AppRunner.class)
public class DeferredTest {

    /** Results and failures pass along the chain; a callback's return or throw becomes the result. */
    @Test
    public void chainCarriesResultsAndFailures() {
        List<Object> seen = new ArrayList<>();
        // The chain is checked right after it is built, with no looper idle, so each callback must
        // run during its addCallback call; seen records the order.
        Deferred d = Deferred.success(1);
        Deferred same = d.addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object result) {
                seen.add(result);
                return (Integer) result + 1;
            }
        }).addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object result) throws Exception {
                seen.add(result);
                // The throw turns the chain into a failure: the next onSuccess-only callback is
                // skipped and onFailure receives "boom".
                throw new IllegalStateException("boom");
            }
        }).addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object result) {
                seen.add("skipped");
                return result;
            }
        }).addCallback(new DeferredCallback() {
            @Override
            public Object onFailure(Exception ex) {
                seen.add(ex.getMessage());
                // Returning a plain value from onFailure brings the chain back to success, so
                // onBoth sees "recovered".
                return "recovered";
            }
        }).addCallback(new DeferredBoth() {
            @Override
            public Object onBoth(Object result) {
                seen.add(result);
                return result;
            }
        });
        // addCallback returns the Deferred it was called on, which is what lets these calls chain.
        assertSame(d, same);
        assertEquals(List.of(1, 2, "boom", "recovered"), seen);

        Object[] failure = {null};
        // Even when the failure is given null, onFailure must still be handed an Exception.
        Deferred.failure(null).addCallback(new DeferredCallback() {
            @Override
            public Object onFailure(Exception ex) {
                failure[0] = ex;
                return ex;
            }
        });
        assertTrue(failure[0] instanceof Exception);
    }

    /** A returned Deferred pauses the chain until it fires; cancel fires with CancelledException and drops later results. */
    @Test
    public void returnedDeferredPausesAndCancelEndsChain() {
        List<Object> seen = new ArrayList<>();
        Deferred inner = new Deferred();
        Deferred outer = Deferred.success("a").addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object result) {
                return inner;
            }
        }).addCallback(new DeferredBoth() {
            @Override
            public Object onBoth(Object result) {
                seen.add(result);
                return result;
            }
        });
        // onBoth has not run yet, because the chain is waiting on inner.
        assertTrue(seen.isEmpty());
        inner.callback("b");
        assertEquals(List.of("b"), seen);
        // A DeferredCallback with no overrides still attaches and returns outer.
        assertSame(outer, outer.addCallback(new DeferredCallback()));

        Deferred pending = new Deferred();
        pending.addCallback(new DeferredBoth() {
            @Override
            public Object onBoth(Object result) {
                seen.add(result);
                return result;
            }
        });
        pending.cancel();
        // The Deferred is cancelled first, so "late" must never reach onBoth.
        pending.callback("late");
        // Idling the main looper runs anything that cancel queued there before the count is
        // checked. seen must then hold "b" and the CancelledException.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, seen.size());
        assertTrue(seen.get(1) instanceof CancelledException);
    }
}
