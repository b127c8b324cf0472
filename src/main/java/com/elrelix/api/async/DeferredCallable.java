package com.elrelix.api.async;

/**
 * The Interface DeferredCallable.
 */
public interface DeferredCallable {

	/**
	 * On success.
	 *
	 * @param result the result
	 * @return the object
	 * @throws Exception the exception
	 */
	Object onSuccess(Object result) throws Exception;
	
	/**
	 * On failure.
	 *
	 * @param ex the ex
	 * @return the object
	 * @throws Exception the exception
	 */
	Object onFailure(Exception ex) throws Exception;
}
