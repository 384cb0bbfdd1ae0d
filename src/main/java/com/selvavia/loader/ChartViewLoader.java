package com.selvavia.loader;

import com.selvavia.loader.obj.FailableResponseHandler;

import java.util.Map;

/**
 * Loads a chart and its content.
 */
public interface ChartViewLoader extends ReportViewHistoryLoader {

	/**
	 * Loads the chart list and selected chart data.
	 * 
	 * @param handler
	 *        handler for the response
	 */
	void loadChart(FailableResponseHandler handler);

	/**
	 * Performs "select" drilldown for the given chart.
	 * 
	 * @param attributes
	 *        drilldown data
	 * @param handler
	 *        handler for the response
	 */
	void drilldownSelect(Map<String, String> attributes, FailableResponseHandler handler);

	/**
	 * Performs attribute drilldown for the given chart.
	 * 
	 * @param attributes
	 *        drilldown data
	 * @param handler
	 *        handler for the response
	 */
	void drilldownAttributes(Map<String, String> attributes, FailableResponseHandler handler);

}
