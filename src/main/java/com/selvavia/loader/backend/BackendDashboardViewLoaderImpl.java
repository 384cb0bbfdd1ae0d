/*
 * Loads one dashboard's JSON and hands out loaders for its table, chart, text and KPI parts. The
 * class is itself the RESTService that those child loaders call, and it gives each of them its own
 * executor, so all requests for one dashboard share one HTTP setup and one thread pool. shutdown
 * stops that shared service and executor, which the child loaders also depend on.
 */
package com.selvavia.loader.backend;

import com.selvavia.loader.ChartViewLoader;
import com.selvavia.loader.DashboardViewLoader;
import com.selvavia.loader.KPIContentViewLoader;
import com.selvavia.loader.TableViewLoader;
import com.selvavia.loader.TextContentViewLoader;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.net.RESTService;
import com.selvavia.util.OperationExecutor;
import com.selvavia.util.UIOperationExecutor;

import java.util.concurrent.Executors;

/**
 * Default implementation of {@link DashboardViewLoader}, loading data from the
 * backend.
 */
public class BackendDashboardViewLoaderImpl extends RESTService implements DashboardViewLoader {

    /**
     * Used as the path segment in dashboards/<dashboardId> and passed to no child loader.
     */
    private final String dashboardId;
    private final OperationExecutor executor;

    /**
     * Create a new {@link DashboardViewLoader} for an {@link Executors#newFixedThreadPool}
     * with 3 threads.
     * 
     * @param dashboardId the dashboard ID
     */
    public BackendDashboardViewLoaderImpl(String dashboardId) {
        // Three worker threads, so up to three part requests can run at the same time.
        this(dashboardId, new UIOperationExecutor(Executors.newFixedThreadPool(3)));
    }

    /**
     * @param dashboardId the dashboard ID
     * @param operationExecutor used to perform operations in the background
     */
    public BackendDashboardViewLoaderImpl(String dashboardId, OperationExecutor operationExecutor) {
        this.dashboardId = dashboardId;
        this.executor = operationExecutor;
    }

    @Override
    public void loadDashboard(final FailableResponseHandler responseHandler) {
        execute(new OperationExecutor.FailableOperation<String>() {
            @Override
            public String execute() {
                // Direct fetch, not through the view cache that the chart and KPI loaders use.
                return getAsString("dashboards/" + dashboardId);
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
    public TableViewLoader tableLoader(String tableId) {
        // Each call creates a new loader that shares this service and executor rather than owning
        // its own.
        return new BackendTableViewLoaderImpl(tableId, this, executor);
    }

    @Override
    public ChartViewLoader chartLoader(String chartId) {
        return new BackendChartViewLoaderImpl(chartId, this, executor);
    }

    @Override
    public TextContentViewLoader textContentLoader(String textContentId) {
        return new BackendTextContentViewLoaderImpl(textContentId, this, executor);
    }

    @Override
    public KPIContentViewLoader kpiContentLoader(String kpiId) {
        return new BackendKPIContentViewLoaderImpl(kpiId, this, executor);
    }

    private <T> void execute(OperationExecutor.Operation<T> operation) {
        executor.submit(operation);
    }

    @Override
    public void shutdown() {
        // The base service is shut down first, and then the shared executor is stopped with
        // shutdownNow.
        super.shutdown();
        executor.shutdownNow();
    }
}
