/*
 * Holds a date or time interval between two fixed calendar points and writes it as a JSON node
 * whose bounds the unit builds. The constructor checks both bounds before storing them, so every
 * instance has a start no later than its end.
 */
package com.selvavia.intervals;

import com.selvavia.intervals.exception.InvalidAbsoluteIntervalRangeException;
import com.selvavia.intervals.exception.NullIntervalException;

import java.util.Calendar;

import org.apache.tapestry5.json.JSONObject;

/**
 * An interval between two points in time, e.g. from March 2024 to May 2024.
 */
public class AbsoluteInterval<U extends IntervalUnit> extends Interval<U> {

	static final String TYPE = "absolute";

	private final Calendar start;
	private final Calendar end;

	public AbsoluteInterval(U intervalUnit, Calendar start, Calendar end) {
		super(intervalUnit);
		if (start == null || end == null) {
			throw new NullIntervalException(intervalUnit, "Start and end must be set");
		}
		// Equal bounds pass, so an interval of a single day or hour is valid.
		if (start.after(end)) {
			throw new InvalidAbsoluteIntervalRangeException(intervalUnit, start, end);
		}
		this.start = start;
		this.end = end;
	}

	public Calendar getStart() {
		return start;
	}

	public Calendar getEnd() {
		return end;
	}

	@Override
	JSONObject buildIntervalNode() {
		// Each bound is reduced to the unit's fields, so finer fields of the calendars are not
		// written; a DAY interval keeps only year, month and day.
		return new JSONObject().put("type", TYPE)
				.put("start", getIntervalUnit().buildAbsoluteNode(start.getTimeInMillis()))
				.put("end", getIntervalUnit().buildAbsoluteNode(end.getTimeInMillis()));
	}
}
