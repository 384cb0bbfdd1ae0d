/*
 * Fetches the import-forms list on a single background thread and passes the raw response text to
 * a ResponseHandler.
 */
package com.selvavia.loader.backend;

import com.selvavia.loader.ImportFormsLoader;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ResponseHandler;
import com.selvavia.net.RESTService;
import com.selvavia.util.OperationExecutor;
import com.selvavia.util.UIOperationExecutor;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Default implementation of {@link ImportFormsLoader}, loading data from the
 * backend.
 */
public class BackendImportFormsLoaderImpl extends RESTService implements ImportFormsLoader {

    /**
     * Single-thread executor created in the constructor and stopped in shutdown.
     */
    private OperationExecutor executor;

    /**
     * Create a new {@link BackendImportFormsLoaderImpl}.
     */
    public BackendImportFormsLoaderImpl() {
        executor = new UIOperationExecutor(Executors.newFixedThreadPool(1));
    }

    @Override
    public void loadImportForms(final ResponseHandler responseHandler) {
        // A plain Operation, not a FailableOperation, so there is no onException callback and the
        // handler only hears about success.
        execute(new OperationExecutor.Operation<String>(){
            @Override
            public String execute() {
                return getAsString("import/forms");
            }

            @Override
            public void onResult(String result) {
                responseHandler.onSuccess(new RequestResponse(result));
            }
        });
    }

    private <T> Future<?> execute(OperationExecutor.Operation<T> operation) {
        return executor.submit(operation);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Shuts down the service, then stops the executor created in the constructor.
        executor.shutdownNow();
    }
}
