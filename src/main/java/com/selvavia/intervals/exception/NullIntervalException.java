package com.selvavia.intervals.exception;

import com.selvavia.intervals.IntervalUnit;

/**
 * An exception thrown if the interval is <tt>null</tt>.
 */
public class NullIntervalException extends InvalidIntervalException {

	/** serialVersionUID */
	private static final long serialVersionUID = 8579126864594603415L;

	/**
	 * Creates a new exception with a message.
	 * 
	 * @param intervalUnit
	 *            the time unit of this interval
	 * @param message
	 *            the exception's message
	 */
	public NullIntervalException(IntervalUnit intervalUnit, String message) {
		// This adds no fields, so only the exception type itself tells callers that the interval
		// was null.
		super(intervalUnit, message);
	}

}
