/*
 * Runs each operation's execute on the given executor service and posts the result to a handler,
 * so onResult runs on the looper of the thread that built this executor.
 */
package com.selvavia.util;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadOperationExecutor implements OperationExecutor {

	private ExecutorService executorService;
	/**
	 * Bound to the looper of the constructing thread, so build the executor on the thread that
	 * must receive results.
	 */
	private Handler handler = new Handler();

	public ThreadOperationExecutor(ExecutorService executorService) {
		this.executorService = executorService;
	}

	@Override
	public <T> Future<?> submit(final Operation<T> operation) {
		return executorService.submit(new Runnable() {

			@Override
			public void run() {
				try {
					final T result = operation.execute();
					handler.post(new Runnable() {

						@Override
						public void run() {
							operation.onResult(result);
						}
					});
				} catch (Exception e) {
					Log.e("AndroidExecutor", "Cannot complete operation because of error", e);
					// Failures are reported directly on the worker thread, not through the
					// handler.
					if (operation instanceof FailableOperation) {
						((FailableOperation<T>) operation).onException(e);
					}
				}
			}

		});
	}

	@Override
	public void shutdownNow() {
		executorService.shutdownNow();
	}

}
