package com.selvavia.loader;

/**
 * Loads a list of dashboards and their thumbnails.
 */
public interface DashboardsLoader extends FailableLoader {

	/**
	 * This returns the loader for thumbnails of the listed dashboards.
	 */
	ImageLoader getThumbnailsLoader();
	
}
