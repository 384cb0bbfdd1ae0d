/*
 * Holds an interval whose start and end are free text, written unchanged into its JSON node; the
 * text is not interpreted here.
 */
package com.selvavia.intervals;

import com.selvavia.intervals.exception.NullIntervalException;

import org.apache.tapestry5.json.JSONObject;

/**
 * An interval whose bounds are expressions the server evaluates.
 */
public class CustomInterval<U extends IntervalUnit> extends Interval<U> {

	static final String TYPE = "custom";

	private final String start;
	private final String end;

	public CustomInterval(U intervalUnit, String start, String end) {
		super(intervalUnit);
		// Blank text counts as missing, so a bound of only spaces is rejected like null, though
		// accepted text keeps its original spacing.
		if (start == null || end == null || start.trim().isEmpty() || end.trim().isEmpty()) {
			throw new NullIntervalException(intervalUnit, "Start and end must be set");
		}
		this.start = start;
		this.end = end;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}

	@Override
	JSONObject buildIntervalNode() {
		return new JSONObject().put("type", TYPE).put("start", start).put("end", end);
	}
}
