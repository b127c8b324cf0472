package com.elrelix.api.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs actions off the main thread and hands their result back on the main thread.
 */
public class Reactor {

	private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Reactor");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Work to run in the background; the name is used in logs.
	 */
	public static abstract class Action {
		public final String name;

		public Action(String name) {
			this.name = name;
		}

		public abstract Object call() throws Exception;
	}

	/**
	 * Runs the action on a background thread. The returned Deferred fires on the main thread with
	 * what call() returned, or with the exception it threw.
	 */
	public static Deferred call(final Action action) {
		final Deferred d = new Deferred();
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Object result;
				try {
					result = action.call();
				} catch (Exception e) {
					result = e;
				}
				d.callback(result);
			}
		});
		return d;
	}

	public static Handler getHandler(Looper looper) {
		return new Handler(looper);
	}
}
