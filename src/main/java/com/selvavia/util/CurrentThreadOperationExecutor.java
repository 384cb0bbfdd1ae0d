/*
 * Runs each operation synchronously on the caller's thread: execute, then onResult, all before
 * submit returns null.
 */
package com.selvavia.util;

import android.util.Log;

import java.util.concurrent.Future;

public class CurrentThreadOperationExecutor implements OperationExecutor {

	@Override
	public <T> Future<?> submit(Operation<T> operation) {
		try {
			// An exception thrown by onResult, not only by execute, is caught here and reaches
			// onException.
			operation.onResult(operation.execute());
		} catch (Exception e) {
			Log.e("AndroidExecutor", "Cannot complete operation because of error", e);
			if (operation instanceof FailableOperation) {
				((FailableOperation<T>) operation).onException(e);
			}
		}
		return null;
	}

	@Override
	public void shutdownNow() {
	}

}
