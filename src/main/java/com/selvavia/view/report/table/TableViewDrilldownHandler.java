/*
 * Callbacks that receive a clicked header link's decoded query parameters.
 */
package com.selvavia.view.report.table;

import java.util.Map;

public interface TableViewDrilldownHandler {
	void drillDown(Map<String, String> query);
	void drillUp(Map<String, String> query);
	void showDrilldownMenu(Map<String, String> query);
}
