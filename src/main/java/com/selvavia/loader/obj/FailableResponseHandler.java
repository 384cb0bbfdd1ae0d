/*
 * Extends the success callback with a hook that receives the exception when a request fails.
 */
package com.selvavia.loader.obj;

public interface FailableResponseHandler extends ResponseHandler {
	void onException(Exception exception);
}
