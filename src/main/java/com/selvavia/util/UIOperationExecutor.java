/*
 * Runs execute on a worker from the given service and posts onResult to one static handler shared
 * by every instance, which initUIHandler ties to the UI thread. A submission the service refuses
 * is logged and dropped.
 */
package com.selvavia.util;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class UIOperationExecutor implements OperationExecutor {

	private static Handler uiHandler = new Handler();

	public static void initUIHandler() {
		// Call from the UI thread so that the static handler is created with
		// the UI thread's looper.
		uiHandler.getLooper();
	}

	private final ExecutorService executorService;

	public UIOperationExecutor(ExecutorService executorService) {
		this.executorService = executorService;
	}

	@Override
	public <T> Future<?> submit(final Operation<T> operation) {
		try {
			// On success the returned Future is the service's own; a service that is shut down or
			// refuses the task throws RejectedExecutionException, which is caught below.
			return executorService.submit(new Runnable() {

				@Override
				public void run() {
					try {
						final T result = operation.execute();
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								operation.onResult(result);
							}
						});
					} catch (Exception e) {
						Log.e("AndroidExecutor", "Cannot complete operation because of error", e);
						// onException runs on the worker thread rather than through uiHandler.
						if (operation instanceof FailableOperation) {
							((FailableOperation<T>) operation).onException(e);
						}
					}
				}

			});
		} catch (RejectedExecutionException e) {
			// A rejected operation never runs and gets no callbacks; the caller only sees null.
			Log.e("AndroidExecutor", "RejectedExecutionException", e);
		}
		return null;
	}

	@Override
	public void shutdownNow() {
		executorService.shutdownNow();
	}

}
