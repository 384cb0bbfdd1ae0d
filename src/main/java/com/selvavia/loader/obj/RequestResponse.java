/*
 * Holds a response as either raw text or a JSON object, and builds the other form on first request
 * and caches it, so each conversion happens once.
 */
package com.selvavia.loader.obj;

import org.apache.tapestry5.json.JSONObject;

public class RequestResponse {

	private String string;
	private JSONObject json;
	
	public RequestResponse(String string) {
		this.string = string;
	}
	
	public RequestResponse(JSONObject json) {
		this.json = json;
	}
	
	public JSONObject getAsJSON() {
		if (json == null) {
			json = new JSONObject(string);
		}
		return json;
	}
	
	public String getAsString() {
		if (string == null) {
			string = json.toCompactString();
		}
		return string;
	}
	
}
