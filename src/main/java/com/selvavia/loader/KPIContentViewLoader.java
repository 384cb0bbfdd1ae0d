package com.selvavia.loader;

import com.selvavia.loader.obj.FailableResponseHandler;

/**
 * Loads dashboard Key Performance Indicators.
 */
public interface KPIContentViewLoader {

	/**
	 * Loads the KPI content. The result or the failure goes to the handler.
	 */
	void loadKPIContent(FailableResponseHandler handler);

}
