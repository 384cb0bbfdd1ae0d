package com.selvavia.loader;

import com.selvavia.loader.obj.FailableResponseHandler;

/**
 * Loads and adds the comments of one report. Its image loader serves the images of the comment
 * entries.
 */
public interface ReportCommentsLoader {

	/**
	 * @return the image loader for comment entries
	 */
	ImageLoader getImageLoader();

	/**
	 * Loads report comments.
	 * 
	 * @param handler
	 *        handler for the response
	 */
	void loadComments(FailableResponseHandler handler);

	/**
	 * Adds a new comment to the report.
	 * 
	 * @param message
	 *        comment message
	 * @param handler
	 *        handler for the response
	 */
	void addComment(String message, FailableResponseHandler handler);

	/**
	 * Stops all ongoing loading.
	 */
	void shutdown();

}
