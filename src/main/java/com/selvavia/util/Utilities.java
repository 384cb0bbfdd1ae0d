package com.selvavia.util;

import android.util.Log;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

public class Utilities {

	private static final long MAX_EXECUTION_TIME = 500; // [ms]

	public static void logMultiLine(String toLog) {
		logMultiLine("MULTI-LINE", toLog);
	}

	public static void logMultiLine(String logTag, String toLog) {
		if (toLog != null) {
			// Long text is logged in 4000-character chunks after a start marker; e.g. 9000
			// characters give entries of 4000, 4000 and 1000.
			if (toLog.length() > 4000) {
				Log.i(logTag, "--- multi-line start ---");
			}
			while (toLog.length() > 4000) {
				Log.i(logTag, toLog.substring(0, 4000));
				toLog = toLog.substring(4000);
			}
			Log.i(logTag, toLog);
		}
	}

	/**
	 * Logs the time taken by the operation in LogCat in category = clazz.
	 * @param clazz	the class where the method was called
	 * @param message	the message to prepend
	 * @param startTime	the time when the method was called
	 */
	public static void logTime(Class clazz, String message, long startTime) {
		long stopTime = System.currentTimeMillis();
		long executionTime = stopTime - startTime;
		// Only durations strictly over 500 ms are logged; faster calls produce no output.
		if (executionTime > MAX_EXECUTION_TIME) {
			String logTag = clazz.getSimpleName();
			message += " - ! SLOW METHOD ! " + executionTime + "ms";
			Log.w(logTag, message);
		}
	}

	/**
	 * @param res auto-wrapped report/dashlet result
	 * @return array of report/dashlet view IDs
	 */
	public static String[] getReportViewIds(JSONObject res) {
		// Throws if "views" is missing or an entry lacks an "id"; the array order is kept.
		JSONArray viewsJSON = res.getJSONArray("views");
		String[] viewIds = new String[viewsJSON.length()];
		for (int i = 0; i < viewsJSON.length(); i++) {
			viewIds[i] = viewsJSON.getJSONObject(i).getString("id");
		}
		return viewIds;
	}

}
