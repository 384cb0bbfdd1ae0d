package com.selvavia.util;

import java.util.concurrent.Future;

/** Interface for classes that can handle asynchronous operations. */
public interface OperationExecutor {

	/**
	 * Submits an asynchronous operation to be run by the executor.
	 * 
	 * @param operation the operation to execute
	 * @return a {@link Future} representing the asynchronous operation, or
	 *         <tt>null</tt> if it's executed synchronously
	 */
	<T> Future<?> submit(Operation<T> operation);

	/**
	 * Attempts to shut down all ongoing executions such as asynchronous
	 * operations.
	 */
	void shutdownNow();

	/** An asynchronous operation. */
	public interface Operation<T> {

		/** Executes the operation. */
		T execute();

		/**
		 * Called when the operation succeeds and a result is available.
		 * 
		 * @param result the result of the operation
		 */
		void onResult(T result);

	}

	/** An asynchronous operation that can fail. */
	public interface FailableOperation<T> extends Operation<T> {

		/**
		 * Called when an {@link Exception} occurs during the operation.
		 * 
		 * @param e the exception that occurred during the operation
		 */
		void onException(Exception e);

	}

}
