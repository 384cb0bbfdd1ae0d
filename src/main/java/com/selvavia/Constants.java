/*
 * Reads the FilterOperations.json classpath resource once, when the class initializes, and keeps
 * it as one shared JSONObject that getFilterOperations returns. Any read failure is rethrown as an
 * unchecked exception during class initialization.
 */
package com.selvavia;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.tapestry5.json.JSONObject;

public class Constants {
	private static JSONObject filterOperations = new JSONObject(readInputStreamAsString(Constants.class.getResourceAsStream("/FilterOperations.json")));

	public static JSONObject getFilterOperations() {
		return filterOperations;
	}
	
	private static String readInputStreamAsString(InputStream in) {
		try (BufferedInputStream bis = new BufferedInputStream(in)) {
		byte[] buffer = new byte[128];
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
	    int len;
	    // Copies up to 128 bytes per read and stops at end of stream, then decodes all bytes as
	    // UTF-8.
	    while((len = bis.read(buffer)) > 0) {
	    	buf.write(buffer, 0, len);
	    }
		
		return buf.toString("UTF-8");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
}
