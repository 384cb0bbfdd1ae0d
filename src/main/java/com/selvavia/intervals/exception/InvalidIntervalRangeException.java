package com.selvavia.intervals.exception;

import com.selvavia.intervals.IntervalUnit;

/**
 * Exception for intervals with a date and/or time range (add the range's
 * boundaries to this type and extend this class).
 */
public abstract class InvalidIntervalRangeException extends InvalidIntervalException {

	/** serialVersionUID */
	private static final long serialVersionUID = 1577338871326585186L;

	/**
	 * Creates a new exception with a message.
	 * 
	 * @param intervalUnit
	 *            the time unit of this interval
	 * @param message
	 *            the exception's message
	 */
	InvalidIntervalRangeException(IntervalUnit intervalUnit, String message) {
		super(intervalUnit, message);
	}

	/**
	 * Boundaries are typed Object so each subclass picks the boundary type; callers must know the
	 * concrete subclass to use them.
	 */
	public abstract Object getEnd();

	public abstract Object getStart();

}
