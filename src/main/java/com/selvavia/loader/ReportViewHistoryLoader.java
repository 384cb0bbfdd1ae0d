package com.selvavia.loader;

import com.selvavia.loader.obj.FailableResponseHandler;

/**
 * Loads and manages the history of a report view.
 */
public interface ReportViewHistoryLoader {

	/**
	 * Makes an undo or redo request.
	 * 
	 * @param undo
	 *        if {@code true}, an undo request is made, else redo
	 * @param handler
	 *        handler for undo/redo response
	 */
	void doUndoRedo(boolean undo, FailableResponseHandler handler);

	/**
	 * Removes the history.
	 * 
	 * @param handler
	 *        handler for a response
	 */
	void removeHistory(FailableResponseHandler handler);

}
