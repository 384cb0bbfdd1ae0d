/*
 * Fetches the report list on a single-thread executor and exposes one thumbnail image loader for
 * reports. load requests the first page of reports and delivers the raw response string, or the
 * exception, to the handler. shutdown stops the thumbnail loader, then the REST service, then the
 * executor.
 */
package com.selvavia.loader.backend;

import com.selvavia.loader.ImageLoader;
import com.selvavia.loader.ReportsLoader;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.net.RESTService;
import com.selvavia.util.OperationExecutor;
import com.selvavia.util.OperationExecutor.FailableOperation;
import com.selvavia.util.OperationExecutor.Operation;
import com.selvavia.util.UIOperationExecutor;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BackendReportsLoaderImpl extends RESTService implements
		ReportsLoader {

	/**
	 * Each instance owns its own one-thread pool, so queued load calls are taken one after
	 * another.
	 */
	private OperationExecutor executor = new UIOperationExecutor(
			Executors.newFixedThreadPool(1));

	private final ImageLoader thumbnailsLoader;

	public BackendReportsLoaderImpl() {
		thumbnailsLoader = new BackendImageLoaderImpl(
				BackendImageLoaderImpl.Type.REPORT);
	}

	@Override
	public void load(final FailableResponseHandler responseHandler) {
		execute(new FailableOperation<String>() {
			@Override
			public String execute() {
				// Offset 0 with size 50 means only the first fifty reports are requested; no
				// further pages are fetched here.
				return getAsString("reports?offset=0&size=50");
			}

			@Override
			public void onResult(String result) {
				responseHandler.onSuccess(new RequestResponse(result));
			}

			@Override
			public void onException(Exception exception) {
				responseHandler.onException(exception);
			}
		});
	}

	@Override
	public ImageLoader getThumbnailsLoader() {
		return thumbnailsLoader;
	}

	private <T> Future<?> execute(Operation<T> operation) {
		return executor.submit(operation);
	}

	@Override
	public void shutdown() {
		thumbnailsLoader.shutdown();
		super.shutdown();
		executor.shutdownNow();
	}
}
