/*
 * Returns the success result or the failure exception unchanged; a subclass that overrides one
 * side keeps the other as pass-through.
 */
package com.elrelix.api.async;

public class DeferredCallback implements DeferredCallable {

	public DeferredCallback() {
		super();
	}

	@Override
	public Object onFailure(Exception ex) throws Exception {
		return ex;
	}

	@Override
	public Object onSuccess(Object result) throws Exception {
		return result;
	}
}
