/*
 * Callback that receives a successful response wrapped as a RequestResponse.
 */
package com.selvavia.loader.obj;

public interface ResponseHandler {
	void onSuccess(RequestResponse response);
}
