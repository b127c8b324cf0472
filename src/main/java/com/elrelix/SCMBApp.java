/*
 * Holds process-wide static state: the application context, a shared EventBus, a lazily built
 * Proxy, the fetched Configuration and the currently highlighted news item. onCreate stores the
 * context, starts an asynchronous configuration fetch that retries itself on failure, sets up
 * subscriptions for the proxy's logged user and installs an empty VM StrictMode policy. Other code
 * reaches this state through static accessors. context() and getHighlighted() depend on onCreate
 * having run first.
 */
package com.elrelix;

import android.content.Context;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.elrelix.api.async.Deferred;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.Configuration;
import com.elrelix.api.model.News;
import com.elrelix.api.model.NewsList;
import com.elrelix.api.ws.Proxy;
import com.elrelix.subscription.SubscriptionManager;
import com.elrelix.utils.UI;

import de.greenrobot.event.EventBus;

public class SCMBApp extends MultiDexApplication
{
	private static final EventBus mBus = EventBus.getDefault();
	private static Context sContext;
	/**
	 * Starts as a default Configuration and is replaced only when a fetch succeeds, so code that
	 * reads it earlier sees the defaults.
	 */
	public static Configuration config = new Configuration();
	private static Proxy mProxy;

	public static News sHighlighted;

	private int configRetry = 0;

	public static Context context()
	{
		return sContext;
	}

	public static EventBus getBus()
	{
		return mBus;
	}

	public static Deferred getHighlighted()
	{
		// Cleared before the request, so it stays null while the call is pending and also when the
		// returned list is empty.
		sHighlighted = null;
		return getProxy(sContext)
				.getNews(1, -1, 4, true)
				.addCallback(new DeferredCallback()
				{
					@Override
					public Object onSuccess(Object result) throws Exception
					{
						// Nothing may be highlighted at the moment.
						if (result instanceof NewsList && !((NewsList) result).list.isEmpty())
						{
							sHighlighted = ((NewsList) result).list.get(0);
						}
						return super.onSuccess(result);
					}
				});
	}

	public static Proxy getProxy(Context context)
	{
		if (mProxy == null)
		{
			// Built only on the first call. The tablet flag comes from that first caller's
			// context, and later contexts are ignored.
			mProxy = new Proxy(context.getApplicationContext(), UI.isTablet(context));
		}
		return mProxy;
	}

	private void initializeConfiguration()
	{
		getProxy(this)
				.getConfiguration()
				.addCallback(new DeferredCallback()
				{
					@Override
					public Object onFailure(Exception ex) throws Exception
					{
						// The first failure makes the count 1 and retries. The fourth failure
						// makes it 4 and stops, so at most four requests are made.
						if (++configRetry <= 3)
						{
							initializeConfiguration();
						}
						return super.onFailure(ex);
					}

					@Override
					public Object onSuccess(Object result) throws Exception
					{
						config = (Configuration) result;
						return super.onSuccess(result);
					}
				});
	}

	private void initializePurchases()
	{
		SubscriptionManager.init(this, getProxy(this).getLoguedUser());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before anything calls context() or getHighlighted(), since the latter passes
		// sContext to getProxy.
		SCMBApp.sContext = this;
		configRetry = 0;
		initializeConfiguration();
		initializePurchases();
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	}
}
