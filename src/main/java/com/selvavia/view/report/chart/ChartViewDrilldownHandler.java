package com.selvavia.view.report.chart;

import java.util.Map;

/**
 * Handlers for drilldown which will be called by {@link ChartViewFragment}.
 * 
 */
public interface ChartViewDrilldownHandler {

	/**
	 * Show a Menu with drilldown-buttons
	 * 
	 * @param parameter
	 *            the data-parameters when the drilldown-element was clicked
	 */
	void showDrilldownMenu(Map<String, String> parameter);
}
