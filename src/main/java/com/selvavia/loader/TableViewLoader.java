package com.selvavia.loader;

import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.FromTo;

import java.util.Map;

/**
 * Loads a table and its content.
 */
public interface TableViewLoader extends ReportViewHistoryLoader {

	/**
	 * Loads a section of the setting "wrapper", including the table name and
	 * the final cell position info.
	 * 
	 * @param handler
	 *        handler for the response
	 */
	void loadTableView(FailableResponseHandler handler);

	/**
	 * Loads the table's left header.
	 * 
	 * @param range
	 *        range of data requested
	 * @param handler
	 *        handler for the response
	 */
	void loadTableLeftHeader(FromTo range, FailableResponseHandler handler);

	/**
	 * Loads the table's top header.
	 * 
	 * @param range
	 *        range of data requested
	 * @param handler
	 *        handler for the response
	 */
	void loadTableTopHeader(FromTo range, FailableResponseHandler handler);

	/**
	 * Loads the table's content.
	 * 
	 * @param rows
	 *        range of rows requested
	 * @param cols
	 *        range of columns requested
	 * @param handler
	 *        handler for the response
	 */
	void loadTableData(FromTo rows, FromTo cols, FailableResponseHandler handler);

	/**
	 * Performs drilldown for the given table.
	 * 
	 * @param attributes
	 *        drilldown data
	 * @param handler
	 *        handler for the response
	 */
	void drilldown(Map<String, String> attributes, FailableResponseHandler handler);

	/**
	 * Performs "select" drilldown for the given table.
	 * 
	 * @param attributes
	 *        drilldown data
	 * @param handler
	 *        handler for the response
	 */
	void drilldownSelect(Map<String, String> attributes, FailableResponseHandler handler);

	/**
	 * Performs attribute drilldown for the given table.
	 * 
	 * @param attributes
	 *        drilldown data
	 * @param handler
	 *        handler for the response
	 */
	void drilldownAttributes(Map<String, String> attributes, FailableResponseHandler handler);

	/**
	 * Performs drillup for the given table.
	 * 
	 * @param attributes
	 *        drillup data
	 * @param handler
	 *        handler for the response
	 */
	void drillup(Map<String, String> attributes, FailableResponseHandler handler);

	/**
	 * @return the table's ID
	 */
	String getTableId();

}
