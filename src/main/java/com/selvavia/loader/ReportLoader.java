package com.selvavia.loader;

import com.selvavia.loader.obj.FailableResponseHandler;

/**
 * Loads report information and all underlying interactive objects.
 */
public interface ReportLoader {

	/**
	 * Loads the currently open report and its tab list.
	 * 
	 * @param handler
	 *        handler for the response
	 */
	void loadReport(FailableResponseHandler handler);

	/**
	 * Creates a loader to load the report's table with the given ID.
	 * 
	 * @param tableId
	 *        ID of the report table to load
	 * @return the table loader
	 */
	TableViewLoader tableLoader(String tableId);

	/**
	 * Creates a loader to load the report's chart with the given ID.
	 * 
	 * @param chartId
	 *        ID of the report chart to load
	 * @return the chart loader
	 */
	ChartViewLoader chartLoader(String chartId);

	/**
	 * Creates a loader to load the report's KPI with the given ID.
	 * 
	 * @param kpiId
	 *        ID of the report KPI to load
	 * @return the KPI loader
	 */
	KPIContentViewLoader kpiContentLoader(String kpiId);

	/**
	 * Creates a loader to load the report's text content with the given ID.
	 * 
	 * @param textContentId
	 *        ID of the report text content to load
	 * @return the text content loader
	 */
	TextContentViewLoader textContentLoader(String textContentId);

	/**
	 * Creates a loader to load comments for the current report.
	 * 
	 * @return the comment loader
	 */
	ReportCommentsLoader reportCommentsLoader();

	/**
	 * Creates the loader for the filter values of the current report, alongside the table, chart,
	 * KPI, text and comment loaders above.
	 */
	ReportFilterLoader reportFilterLoader();
	/**
	 * Shuts down all thread executors that are currently running.
	 */
	void shutdown();

}
