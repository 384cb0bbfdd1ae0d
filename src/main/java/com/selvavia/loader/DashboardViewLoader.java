package com.selvavia.loader;

import com.selvavia.loader.obj.FailableResponseHandler;

/**
 * Loads the actual dashboard data.
 */
public interface DashboardViewLoader {

	/**
	 * Loads the currently selected dashboard and its tab list.
	 * 
	 * @param handler
	 *        handler for the response
	 */
	void loadDashboard(FailableResponseHandler handler);

	/**
	 * These create loaders for the dashboard's elements, each one addressed by its ID.
	 */
	TableViewLoader tableLoader(String tableId);

	ChartViewLoader chartLoader(String chartId);

	KPIContentViewLoader kpiContentLoader(String kpiId);

	TextContentViewLoader textContentLoader(String dataId);

	/**
	 * Shuts down all thread executors that are currently running.
	 */
	void shutdown();

}
