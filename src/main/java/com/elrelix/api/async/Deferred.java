package com.elrelix.api.async;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * A result that comes later. Callbacks run in the order they were added, on the main thread. A
 * result that is an Exception goes to the next onFailure, anything else to onSuccess; what a
 * callback returns (or throws) becomes the result for the next one. A returned Deferred pauses
 * the chain until it fires. Equality is identity.
 */
public class Deferred {

	private static Handler sMainHandler;

	private final LinkedList<DeferredCallable> mCallbacks = new LinkedList<DeferredCallable>();
	private boolean mFired;
	private boolean mRunning;
	private Object mResult;
	private Deferred mWaitingOn;

	public Deferred() {
		super();
	}

	public static Deferred success(Object result) {
		Deferred d = new Deferred();
		d.fire(result);
		return d;
	}

	/**
	 * A null exception still fails the chain: it is replaced by a plain Exception.
	 */
	public static Deferred failure(Exception ex) {
		Deferred d = new Deferred();
		d.fire(ex != null ? ex : new Exception());
		return d;
	}

	private static synchronized Handler getMainHandler() {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}

	/**
	 * Fires the chain with this result. From the main thread the callbacks run at once, from any
	 * other thread they are posted to the main thread. A second result is ignored.
	 */
	public void callback(final Object result) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			fire(result);
		} else {
			getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					fire(result);
				}
			});
		}
	}

	/**
	 * Adds a callback; on a fired Deferred it runs at once. Returns this same Deferred.
	 */
	public Deferred addCallback(DeferredCallable callable) {
		mCallbacks.add(callable);
		if (mFired) {
			runCallbacks();
		}
		return this;
	}

	/**
	 * Fires an unfired (or paused) chain with a CancelledException; the callbacks run on the main
	 * thread's next turn, and any later result is ignored.
	 */
	public void cancel() {
		if (mFired && mWaitingOn == null) {
			return;
		}
		mFired = true;
		mWaitingOn = null;
		mResult = new CancelledException();
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				runCallbacks();
			}
		});
	}

	private void fire(Object result) {
		if (mFired) {
			return;
		}
		mFired = true;
		mResult = result;
		runCallbacks();
	}

	private void runCallbacks() {
		if (mRunning) {
			return;
		}
		mRunning = true;
		try {
			while (mWaitingOn == null && !mCallbacks.isEmpty()) {
				DeferredCallable callable = mCallbacks.removeFirst();
				try {
					if (mResult instanceof Exception) {
						mResult = callable.onFailure((Exception) mResult);
					} else {
						mResult = callable.onSuccess(mResult);
					}
				} catch (Exception e) {
					mResult = e;
				}
				if (mResult instanceof Deferred && mResult != this) {
					pauseOn((Deferred) mResult);
				}
			}
		} finally {
			mRunning = false;
		}
	}

	private void pauseOn(final Deferred inner) {
		mWaitingOn = inner;
		inner.addCallback(new DeferredBoth() {
			@Override
			public Object onBoth(Object result) {
				// A cancel in the meantime has dropped this wait.
				if (mWaitingOn == inner) {
					mWaitingOn = null;
					mResult = result;
					runCallbacks();
				}
				return result;
			}
		});
	}
}
