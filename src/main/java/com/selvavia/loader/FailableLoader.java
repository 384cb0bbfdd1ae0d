package com.selvavia.loader;

import com.selvavia.loader.obj.FailableResponseHandler;

/**
 * Base interface for a loader that can fail loading.
 */
public interface FailableLoader {

	/**
	 * Initiates loading process for the component.
	 * 
	 * @param handler
	 *        handler to handle the response
	 */
	void load(FailableResponseHandler handler);

	/**
	 * Stops all currently running loads on this loader.
	 */
	void shutdown();

}
