/*
 * Routes success results and failure exceptions alike to onBoth, so one method handles either
 * outcome.
 */
package com.elrelix.api.async;

public abstract class DeferredBoth implements DeferredCallable {

	public DeferredBoth() {
		super();
	}

	public abstract Object onBoth(Object result);
	
	@Override
	public Object onFailure(Exception ex) throws Exception {
		return onBoth(ex);
	}

	@Override
	public Object onSuccess(Object result) throws Exception {
		return onBoth(result);
	}
}
