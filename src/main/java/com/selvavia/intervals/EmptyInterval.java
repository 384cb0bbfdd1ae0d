package com.selvavia.intervals;

import org.apache.tapestry5.json.JSONObject;

/**
 * Represents an empty interval.
 */
public class EmptyInterval<U extends IntervalUnit> extends Interval<U> {

	/** An empty date interval. */
	public static EmptyInterval<DateUnit> DATE_INSTANCE = new EmptyInterval<DateUnit>(DateUnit.DAY);
	/** An empty time interval. */
	public static EmptyInterval<TimeUnit> TIME_INSTANCE = new EmptyInterval<TimeUnit>(TimeUnit.HOUR);

	/**
	 * Creates an empty interval.
	 * 
	 * @param unit
	 *            the interval unit
	 */
	private EmptyInterval(U unit) {
		super(unit);
	}

	@Override
	JSONObject buildIntervalNode() {
		// An empty interval has no interval node, and its full JSON is also an empty object, so
		// every unit serializes to {}.
		return new JSONObject();
	}

	@Override
	public JSONObject toJson() {
		return new JSONObject();
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

}
