/*
 * Range error of a relative interval, keeping the rejected start and end counts;
 * RelativeInterval's int values are autoboxed into these Integer fields.
 */
package com.selvavia.intervals.exception;

import com.selvavia.intervals.IntervalUnit;

/**
 * Thrown when the start of a relative interval lies after its end.
 */
public class InvalidRelativeIntervalRangeException extends InvalidIntervalRangeException {

	private static final long serialVersionUID = 1L;

	private final Integer start;
	private final Integer end;

	public InvalidRelativeIntervalRangeException(IntervalUnit intervalUnit, Integer start, Integer end) {
		super(intervalUnit, "Start lies after end");
		this.start = start;
		this.end = end;
	}

	@Override
	public Integer getStart() {
		return start;
	}

	@Override
	public Integer getEnd() {
		return end;
	}
}
