/*
 * Loads the content of one text view by id on the shared executor. It delivers the response string
 * from the service's getViewFromCache, or any exception, to the caller's handler.
 */
package com.selvavia.loader.backend;

import com.selvavia.loader.TextContentViewLoader;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.net.RESTService;
import com.selvavia.util.OperationExecutor;
import com.selvavia.util.OperationExecutor.FailableOperation;
import com.selvavia.util.OperationExecutor.Operation;

public class BackendTextContentViewLoaderImpl implements TextContentViewLoader {

	private final String textId;
	private final RESTService service;
	private final OperationExecutor executor;

	public BackendTextContentViewLoaderImpl(String textId, RESTService service,
			OperationExecutor executor) {
		this.textId = textId;
		this.service = service;
		this.executor = executor;
	}

	@Override
	public void loadTextContent(final FailableResponseHandler responseHandler) {
		execute(new FailableOperation<String>() {
			@Override
			public String execute() {
				// The path is reports/views/{textId}/text; unlike the table loader, no session
				// filter is added, and textId is concatenated as given.
				return service.getViewFromCache("reports/views/" + textId
						+ "/text");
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

	/**
	 * The executor comes from the creating report loader and is never shut down here, so this
	 * class has no shutdown of its own.
	 */
	private <T> void execute(Operation<T> operation) {
		executor.submit(operation);
	}

}
