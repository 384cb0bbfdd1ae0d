package com.selvavia.loader;

import com.selvavia.loader.obj.FailableResponseHandler;

/**
 * Loads text content.
 */
public interface TextContentViewLoader {

	/**
	 * Loads the text content.
	 * 
	 * @param handler
	 *        handler for the markup response
	 */
	void loadTextContent(FailableResponseHandler handler);

}
