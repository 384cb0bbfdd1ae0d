/*
 * Loads one report's definition on a background executor and hands out loaders for its table,
 * chart, text and KPI parts. Those part loaders reuse this object as their RESTService and share
 * its executor. loadReport wraps the string from getReportFromCache in a RequestResponse for the
 * caller's handler, or passes any exception on. The filter and comments loaders get only the
 * report id. shutdown closes the REST service first and then calls shutdownNow on the shared
 * executor, which every part loader created here also submits to.
 */
package com.selvavia.loader.backend;

import com.selvavia.loader.ChartViewLoader;
import com.selvavia.loader.KPIContentViewLoader;
import com.selvavia.loader.ReportCommentsLoader;
import com.selvavia.loader.ReportFilterLoader;
import com.selvavia.loader.ReportLoader;
import com.selvavia.loader.TableViewLoader;
import com.selvavia.loader.TextContentViewLoader;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.net.RESTService;
import com.selvavia.util.OperationExecutor;
import com.selvavia.util.OperationExecutor.FailableOperation;
import com.selvavia.util.OperationExecutor.Operation;
import com.selvavia.util.UIOperationExecutor;

import java.util.concurrent.Executors;

public class BackendReportViewLoaderImpl extends RESTService implements ReportLoader {

	private final String reportId;
	/**
	 * Passed with reportId to getReportFromCache; the constructor stores both unchecked, so a null
	 * is handed through as is.
	 */
	private final String lastChange;
	private final OperationExecutor executor;

	/**
	 * The default executor wraps a new fixed pool of three threads, one pool per loader instance.
	 */
	public BackendReportViewLoaderImpl(String reportId, String lastChange) {
		this(reportId, lastChange, new UIOperationExecutor(Executors
				.newFixedThreadPool(3)));
	}

	public BackendReportViewLoaderImpl(String reportId, String lastChange,
			OperationExecutor executor) {
		this.reportId = reportId;
		this.lastChange = lastChange;
		this.executor = executor;

	}

	@Override
	public void loadReport(final FailableResponseHandler responseHandler) {
		execute(new FailableOperation<String>() {
			@Override
			public String execute() {
				return getReportFromCache(reportId, lastChange);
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
		// Each part loader gets this instance as its service, so its requests go through this
		// RESTService and through the executor that shutdown stops.
		return new BackendTableViewLoaderImpl(tableId, this, executor);
	}

	@Override
	public ChartViewLoader chartLoader(String chartId) {
		return new BackendChartViewLoaderImpl(chartId, this, executor);
	}

	@Override
	public TextContentViewLoader textContentLoader(String textContentId) {
		return new BackendTextContentViewLoaderImpl(textContentId, this,
				executor);
	}

	@Override
	public KPIContentViewLoader kpiContentLoader(String kpiContentId) {
		return new BackendKPIContentViewLoaderImpl(kpiContentId, this,
				executor);
	}

	@Override
	public ReportFilterLoader reportFilterLoader() {
		return new BackendReportFilterLoader(reportId);
	}

	@Override
	public ReportCommentsLoader reportCommentsLoader() {
		return new BackendReportCommentsLoader(reportId);
	}

	private <T> void execute(Operation<T> operation) {
		executor.submit(operation);
	}

	@Override
	public void shutdown() {
		super.shutdown();
		executor.shutdownNow();
	}

	public OperationExecutor getExecutor() {
		return executor;
	}
}
