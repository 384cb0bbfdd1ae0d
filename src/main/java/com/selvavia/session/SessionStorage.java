package com.selvavia.session;

import android.text.TextUtils;
import android.util.Log;

import com.selvavia.intervals.DateUnit;
import com.selvavia.intervals.Interval;
import com.selvavia.intervals.TimeUnit;
import com.selvavia.util.Utilities;
import com.selvavia.view.report.ReportViewHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tapestry5.json.JSONObject;

/**
 * Session storage which contains various preferences which are toggled
 * and altered during a session. These are not to be kept upon restarting
 * the application.
 */
public class SessionStorage {

	/** Stores the filters */
	private static Map<String, JSONObject> filters = new HashMap<String, JSONObject>();
	/** Stores the default filters */
	private static Map<String, JSONObject> defaultFilters = new HashMap<String, JSONObject>();
	/** Stores the date intervals */
	private static Map<String, Interval<DateUnit>> dateIntervals = new HashMap<String, Interval<DateUnit>>();
	/** Stores the default date intervals */
	private static Map<String, Interval<DateUnit>> defaultDateIntervals = new HashMap<String, Interval<DateUnit>>();
	/** Stores the time intervals */
	private static Map<String, Interval<TimeUnit>> timeIntervals = new HashMap<String, Interval<TimeUnit>>();
	/** Stores the default time intervals */
	private static Map<String, Interval<TimeUnit>> defaultTimeIntervals = new HashMap<String, Interval<TimeUnit>>();

	/** Stores the report view history */
	private static Map<String, ReportViewHistory> reportViewHistory = new HashMap<String, ReportViewHistory>();

	/** Stores created reports. */
	private static Map<String, JSONObject> reportCache = new HashMap<String, JSONObject>();

	/** Stores created report views json. */
	private static Map<String, String> reportViewCache = new HashMap<String, String>();

	/** Remove all contents of the report cache. */
	public static void cleanReportCache() {
		Log.i(SessionStorage.class.getSimpleName(), "cleanReportCache - Dropped cache with " + reportCache.size()
				+ " reports.");
		reportCache.clear();
	}

	/**
	 * Adds a report json to the cache.
	 * 
	 * @param reportId
	 *            the report ID
	 * @param reportJson
	 *            the report json
	 */
	public static void setReportCache(String reportId, JSONObject reportJson) {
		// A missing "lastChange" becomes an empty string. Here it is only logged.
		String lastChangeDate = reportJson.has("lastChange") ? reportJson.getString("lastChange") : "";
		Log.i(SessionStorage.class.getSimpleName(), "setReportCache - reportId=" + reportId + ", lastChangeDate="
				+ lastChangeDate);
		// Storing a report replaces any earlier entry under the same id.
		reportCache.put(reportId, reportJson);
		// Cached view bodies whose URI contains one of this report's view ids are dropped, so
		// those views are fetched again for the new report JSON.
		removeReportViewCache(Utilities.getReportViewIds(reportJson));
	}

	/**
	 * Return the report json from cache associated with the report id.
	 * 
	 * @param reportId
	 *            the report ID
	 * @return the report json
	 */
	public static String getReportCache(String reportId) {
		// If the id is not cached, get returns null and toString throws NullPointerException. A
		// false result from wasReportChanged guarantees an entry exists.
		return reportCache.get(reportId).toString();
	}

	/**
	 * Compares if the two dates differ.
	 *
	 * @param reportId       the report ID
	 * @param dateLastChange the new date to compare
	 * @return true if the given date differs from the one in report json in cache
	 */
	public static boolean wasReportChanged(String reportId, String dateLastChange) {
		// Starts as true, so a null id, an uncached report or a cached report without a date all
		// count as changed.
		boolean result = true;

		if (reportId != null && reportCache.containsKey(reportId)) {
			JSONObject jsonReport = reportCache.get(reportId);
			String lastChangeCache = jsonReport.has("lastChange") ? jsonReport.getString("lastChange") : "";

			// An empty cached date never matches, so two reports that both lack "lastChange" are
			// still treated as changed.
			if (!TextUtils.isEmpty(lastChangeCache) && lastChangeCache.equals(dateLastChange)) {
				result = false;
			}
		}

		return result;
	}

	/** Remove all contents of the report view cache. */
	public static void cleanReportViewCache() {
		Log.i(SessionStorage.class.getSimpleName(), "cleanReportViewCache - Dropped cache with " + reportViewCache.size()
				+ " report views.");
		reportViewCache.clear();
	}

	/**
	 * Adds a report view json to the cache.
	 * 
	 * @param callUri
	 *            the report view call URI
	 * @param body
	 *            the report view json
	 */
	public static void setReportViewCache(String callUri, String body) {
		Log.i(SessionStorage.class.getSimpleName(), "setReportViewCache - uri=" + callUri);
		reportViewCache.put(callUri, body);
	}

	/**
	 * Return the report view json from cache associated with the URI.
	 * 
	 * @param callUri
	 *            the the report view uri
	 * @return the report view json
	 */
	public static String getReportViewCache(String callUri) {
		return reportViewCache.get(callUri);
	}

	/**
	 * Remove the report view json made for these ids.
	 * 
	 * @param reportViewIds
	 *            the the report view ids
	 */
	public static void removeReportViewCache(String... reportViewIds) {
		// A null or empty id list leaves the cache untouched.
		if (reportViewIds == null || reportViewIds.length == 0) {
			return;
		}
		// Keys are collected first and removed after the loop, because removing from the map while
		// iterating its keySet throws ConcurrentModificationException.
		List<String> removeKeys = new ArrayList<String>();

		// search for uri and store uri keys that has been associated to given view ids
		for (String uri : reportViewCache.keySet()) {
			for (String viewId : reportViewIds) {
				// This is a plain substring test, so id "12" also matches a URI containing "123".
				if (uri.contains(viewId)) {
					removeKeys.add(uri);
					break; // If it was found, no need to loop anymore
				}
			}
		}

		// remove all dependencies to these views
		for (String key : removeKeys) {
			reportViewCache.remove(key);
		}
		Log.i(SessionStorage.class.getSimpleName(), "removeReportViewCache - Removed cache for " + removeKeys.size() + " URIs.");
	}

	/**
	 * Sets the default filter for a specific report/view
	 * 
	 * @param viewReportId
	 *            the report/view id
	 * @param filter
	 *            the filter
	 */
	public static void setDefaultFilter(String viewReportId, JSONObject filter) {
		defaultFilters.put(viewReportId, filter);
	}

	/**
	 * Cleans the filter definition for a specific report/view
	 * 
	 * @param viewReportId
	 *            the report/view id
	 */
	public static void cleanFilterDefinitionForViewReport(String viewReportId) {
		filters.remove(viewReportId);
	}

	/**
	 * Sets the filter for a specific report/view
	 * 
	 * @param viewReportId
	 *            the report/view id
	 * @param filter
	 *            the filter
	 */
	public static void setFilter(String viewReportId, JSONObject filter) {
		filters.put(viewReportId, filter);
	}

	/**
	 * Returns the filter for a specific report/view
	 * 
	 * @param viewReportId
	 *            the report/view id
	 * @return the filter
	 */
	public static JSONObject getFilterForView(String viewReportId) {
		JSONObject filter = filters.get(viewReportId);
		// A stored empty filter is reported the same way as no filter at all: null.
		if (filter != null && filter.length() == 0) {
			filter = null;
		}
		return filter;
	}

	/**
	 * Returns the filter for a specific report/view or it's default value if not exist.
	 * 
	 * @param viewReportId
	 *            the report/view id
	 * @return the filter
	 */
	public static JSONObject getFilterForViewOrDefault(String viewReportId) {
		JSONObject result;
		// containsKey rather than a null check, so any session entry, even null or empty, hides
		// the default. Only cleanFilterDefinitionForViewReport makes the default visible again.
		if (filters.containsKey(viewReportId)) {
			// The session filter is returned as the stored instance, so changes by the caller
			// affect the stored filter.
			result = filters.get(viewReportId);
		} else {
			JSONObject filter = defaultFilters.get(viewReportId);
			// The default is handed out as a fresh copy parsed from its compact JSON, so callers
			// cannot alter the stored default.
			result = (filter == null ? null : new JSONObject(filter.toCompactString()));
		}
		return result;
	}

	/**
	 * Sets the default date interval for a specific report/view
	 * 
	 * @param viewReportId
	 *            the report/view id
	 * @param interval
	 *            the date interval
	 */
	public static void setDefaultDateInterval(String viewReportId, Interval<DateUnit> interval) {
		defaultDateIntervals.put(viewReportId, interval);
	}

	/**
	 * Cleans the date interval definition for a specific report/view
	 * 
	 * @param viewReportId
	 *            the report/view id
	 */
	public static void cleanDateIntervalDefinitionForViewReport(String viewReportId) {
		dateIntervals.remove(viewReportId);
	}

	/**
	 * Sets the date interval for a specific report/view
	 * 
	 * @param viewReportId
	 *            the report/view id
	 * @param dateInterval
	 *            the date interval
	 */
	public static void setDateInterval(String viewReportId, Interval<DateUnit> dateInterval) {
		dateIntervals.put(viewReportId, dateInterval);
	}

	/**
	 * Returns the date interval for a specific report/view
	 * 
	 * @param viewReportId
	 *            the report/view id
	 * @return the date interval
	 */
	public static Interval<DateUnit> getDateIntervalForView(String viewReportId) {
		return dateIntervals.get(viewReportId);
	}

	/**
	 * Returns the date interval for a specific report/view or it's default value if not exist.
	 * 
	 * @param viewReportId
	 *            the report/view id
	 * @return the date interval
	 */
	public static Interval<DateUnit> getDateIntervalForViewOrDefault(String viewReportId) {
		// Same precedence as filters: a present key wins even if its value is null. Unlike the
		// default filter, the default interval is returned as the stored instance.
		return dateIntervals.containsKey(viewReportId) ? dateIntervals.get(viewReportId) : defaultDateIntervals.get(viewReportId);
	}

	/** Remove all report view time histories */
	public static void cleanReportViewHistory() {
		Log.i(SessionStorage.class.getSimpleName(), "cleanReportViewHistory - Dropped history of " + reportViewHistory.size()
				+ " report view(s).");
		reportViewHistory.clear();
	}

	/**
	 * Sets the given report view history into memory.
	 * 
	 * @param reportId
	 *            the report id
	 * @param viewId
	 *            the report view id
	 * @param history
	 *            the report view time line
	 */
	public static void setReportViewHistory(String reportId, String viewId, ReportViewHistory history) {
		// The key is null when either id is null or blank, and then nothing is stored.
		String key = getHistoryKey(reportId, viewId);

		if (key != null && history != null) {
			Log.i(SessionStorage.class.getSimpleName(), "setReportViewHistory - " + history);
			reportViewHistory.put(key, history);
		}
	}

	/**
	 * Returns the report view history. If there was no history or it was emptied, it will create the timeline with default values.
	 * 
	 * @param reportId
	 *            the report id
	 * @param viewId
	 *            the report view id
	 * @return report view history
	 */
	public static ReportViewHistory getReportViewHistory(String reportId, String viewId) {
		ReportViewHistory result = null;
		String key = getHistoryKey(reportId, viewId);

		if (key != null) {
			result = reportViewHistory.get(key);
		}

		// if no exist or failed to find, create always empty history for current report/view
		if (result == null) {
			// This fallback is not put into the map. Each call returns a new instance, and changes
			// to it are lost unless passed to setReportViewHistory.
			result = new ReportViewHistory(0, 1);
		}

		return result;
	}

	/**
	 * Returns the timeline key.
	 * 
	 * @param reportId
	 *            the report id
	 * @param viewId
	 *            the report view id
	 * @return key
	 */
	private static String getHistoryKey(String reportId, String viewId) {
		String result = null;

		// Ids made only of whitespace are rejected like null ones.
		if (reportId != null && !reportId.trim().isEmpty() && viewId != null && !viewId.trim().isEmpty()) {
			// Example: report "5" and view "7" give "5_7". Ids containing "_" can join to the same
			// key, e.g. "a_b"+"c" and "a"+"b_c".
			result = reportId + "_" + viewId;
		}

		return result;
	}

	/**
	 * Sets the default time interval for a specific report/view
	 * 
	 * @param viewReportId
	 *            the report/view id
	 * @param interval
	 *            the time interval
	 */
	public static void setDefaultTimeInterval(String viewReportId, Interval<TimeUnit> interval) {
		defaultTimeIntervals.put(viewReportId, interval);
	}

	/**
	 * Cleans the time interval definition for a specific report/view
	 * 
	 * @param viewReportId
	 *            the report/view id
	 */
	public static void cleanTimeIntervalDefinitionForViewReport(String viewReportId) {
		timeIntervals.remove(viewReportId);
	}

	/**
	 * Sets the time interval for a specific report/view
	 * 
	 * @param viewReportId
	 *            the report/view id
	 * @param timeInterval
	 *            the time interval
	 */
	public static void setTimeInterval(String viewReportId, Interval<TimeUnit> timeInterval) {
		timeIntervals.put(viewReportId, timeInterval);
	}

	/**
	 * Returns the time interval for a specific report/view
	 * 
	 * @param viewReportId
	 *            the report/view id
	 * @return the time interval
	 */
	public static Interval<TimeUnit> getTimeIntervalForView(String viewReportId) {
		return timeIntervals.get(viewReportId);
	}

	/**
	 * Returns the time interval for a specific report/view or it's default value if not exist.
	 * 
	 * @param viewReportId
	 *            the report/view id
	 * @return the time interval
	 */
	public static Interval<TimeUnit> getTimeIntervalForViewOrDefault(String viewReportId) {
		// Same precedence as date intervals: a present key wins, otherwise the default instance is
		// returned.
		return timeIntervals.containsKey(viewReportId) ? timeIntervals.get(viewReportId) : defaultTimeIntervals.get(viewReportId);
	}

}
