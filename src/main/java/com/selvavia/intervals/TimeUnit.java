/*
 * Defines the time units and converts a bound between a point in time, JSON and text by one shared
 * depth. Each unit uses the first depth entries of NAMES and FIELDS, so HOUR works on the hour
 * alone and SECOND on hour, minute and second. All three conversions walk the same arrays, so
 * their keys and fields always match.
 */
package com.selvavia.intervals;

import com.selvavia.R;
import com.selvavia.SelvaviaApplication;

import java.util.Calendar;

import org.apache.tapestry5.json.JSONObject;

/**
 * Units of time intervals. An absolute bound holds the hour and, down to its unit, the minute and
 * the second.
 */
public enum TimeUnit implements IntervalUnit {

	HOUR(R.string.interval_unit_hour, 1), MINUTE(R.string.interval_unit_minute, 2), SECOND(R.string.interval_unit_second, 3);

	/**
	 * NAMES and FIELDS are parallel: index i is the JSON key of calendar field i, in the order
	 * that depth counts them.
	 */
	private static final String[] NAMES = { "hour", "minute", "second" };
	private static final int[] FIELDS = { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };

	private final int resId;
	/** How many of hour, minute and second the unit uses. */
	private final int depth;

	private TimeUnit(int resId, int depth) {
		this.resId = resId;
		this.depth = depth;
	}

	@Override
	public String getUnitNodeName() {
		return "time";
	}

	@Override
	public JSONObject buildAbsoluteNode(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		JSONObject node = new JSONObject();
		for (int i = 0; i < depth; i++) {
			node.put(NAMES[i], calendar.get(FIELDS[i]));
		}
		return node;
	}

	@Override
	public Calendar parseAbsolute(JSONObject node) {
		Calendar calendar = Calendar.getInstance();
		// After clearing, fields beyond the depth stay zero and the date falls on the epoch day,
		// so a MINUTE bound of 9:30 becomes 09:30:00.
		calendar.clear();
		for (int i = 0; i < depth; i++) {
			calendar.set(FIELDS[i], node.getInt(NAMES[i]));
		}
		// Reading the time makes the calendar compute it from the fields just set.
		calendar.getTimeInMillis();
		return calendar;
	}

	@Override
	public String format(Calendar value) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			// Each field gets two digits, joined by colons: SECOND at 7:05:09 gives 07:05:09, and
			// HOUR gives just 07.
			text.append(i == 0 ? "" : ":").append(String.format("%02d", value.get(FIELDS[i])));
		}
		return text.toString();
	}

	@Override
	public String toString() {
		return SelvaviaApplication.getContext().getString(resId);
	}
}
