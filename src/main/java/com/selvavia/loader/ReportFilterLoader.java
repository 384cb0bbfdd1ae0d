package com.selvavia.loader;

import com.selvavia.loader.obj.FailableResponseHandler;

import java.util.Collection;

/**
 * Loads the available values of a report filter attribute. Values that are already selected stay
 * selected.
 */
public interface ReportFilterLoader {
	/**
	 * Loads a list of filter values for the specified attribute.
	 * 
	 * @param categoryId
	 *        ID of the attribute category
	 * @param attrId
	 *        ID of the attribute
	 * @param selectedItems
	 *        currently selected filter values, that will be selected in this
	 *        call as well
	 * @param handler
	 *        handler for the response
	 */
	void loadFilterValues(String categoryId, String attrId, Collection<String> selectedItems,
			FailableResponseHandler handler);

	/**
	 * Stops all ongoing loading.
	 */
	void shutdown();
}
