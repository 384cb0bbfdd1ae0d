package com.selvavia.loader;

/**
 * Loads a list of reports and their thumbnails.
 */
public interface ReportsLoader extends FailableLoader {

	/**
	 * This returns the loader for thumbnails of the listed reports.
	 */
	ImageLoader getThumbnailsLoader();

}
