/*
 * Fetches the first page of dashboards and owns a dashboard-thumbnail loader, each running on its
 * own single-thread executor; shutdown releases both.
 */
package com.selvavia.loader.backend;

import com.selvavia.loader.DashboardsLoader;
import com.selvavia.loader.ImageLoader;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.net.RESTService;
import com.selvavia.util.OperationExecutor;
import com.selvavia.util.UIOperationExecutor;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Default implementation of {@link DashboardsLoader}, loading data from the
 * backend.
 */
public class BackendDashboardsLoaderImpl extends RESTService implements DashboardsLoader {

    /**
     * Single-thread executor for the list request; created in the constructor and stopped in
     * shutdown.
     */
    private OperationExecutor executor;
    /**
     * Separate image loader with its own thread and caching HTTP client, handed out through
     * getThumbnailsLoader.
     */
    private final ImageLoader thumbnailsLoader = new BackendImageLoaderImpl(BackendImageLoaderImpl.Type.DASHBOARD);

    public BackendDashboardsLoaderImpl() {
        executor = new UIOperationExecutor(Executors.newFixedThreadPool(1));
    }

    @Override
    public void load(final FailableResponseHandler responseHandler) {
        execute(new OperationExecutor.FailableOperation<String>() {
            @Override
            public String execute() {
                // Paging is fixed: only offset 0 with page size 50 is requested, so at most one
                // page of dashboards is asked for.
                return getAsString("dashboards?offset=0&size=50");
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

    private <T> Future<?> execute(OperationExecutor.Operation<T> operation) {
        return executor.submit(operation);
    }

    @Override
    public void shutdown() {
        // The thumbnail loader is shut down first, so its own thread and client are released along
        // with this loader's.
        thumbnailsLoader.shutdown();
        super.shutdown();
        executor.shutdownNow();
    }
}
