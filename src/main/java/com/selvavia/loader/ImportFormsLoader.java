package com.selvavia.loader;

import com.selvavia.loader.obj.ResponseHandler;

/**
 * Loads the forms for an import.
 */
public interface ImportFormsLoader {

	/**
	 * Loads the import forms.
	 * 
	 * @param handler
	 *        handler for the response
	 */
	void loadImportForms(ResponseHandler handler);

	/**
	 * Stops the import form loads that are still running.
	 */
	void shutdown();

}
