/*
 * Holds an interval given as whole unit counts and writes the two counts unchanged as the bounds
 * of its JSON node.
 */
package com.selvavia.intervals;

import com.selvavia.intervals.exception.InvalidRelativeIntervalRangeException;

import org.apache.tapestry5.json.JSONObject;

/**
 * An interval counted in units from now, e.g. from -7 to 0 days.
 */
public class RelativeInterval<U extends IntervalUnit> extends Interval<U> {

	static final String TYPE = "relative";

	private final int start;
	private final int end;

	public RelativeInterval(U intervalUnit, int start, int end) {
		super(intervalUnit);
		// Equal counts pass, so -1 to -1 is a one-unit interval; only a start above its end, such
		// as 0 to -7, is rejected.
		if (start > end) {
			throw new InvalidRelativeIntervalRangeException(intervalUnit, start, end);
		}
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	@Override
	JSONObject buildIntervalNode() {
		return new JSONObject().put("type", TYPE).put("start", start).put("end", end);
	}
}
