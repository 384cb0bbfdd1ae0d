/*
 * Range error of an absolute interval, keeping the two rejected calendars so a handler can report
 * them.
 */
package com.selvavia.intervals.exception;

import com.selvavia.intervals.IntervalUnit;

import java.util.Calendar;

/**
 * Thrown when the start of a absolute interval lies after its end.
 */
public class InvalidAbsoluteIntervalRangeException extends InvalidIntervalRangeException {

	private static final long serialVersionUID = 1L;

	private final Calendar start;
	private final Calendar end;

	public InvalidAbsoluteIntervalRangeException(IntervalUnit intervalUnit, Calendar start, Calendar end) {
		// The message is fixed, so the offending bounds are reachable only through getStart and
		// getEnd.
		super(intervalUnit, "Start lies after end");
		this.start = start;
		this.end = end;
	}

	@Override
	public Calendar getStart() {
		return start;
	}

	@Override
	public Calendar getEnd() {
		return end;
	}
}
