/*
 * Base unchecked exception for intervals; its message is the unit's name, a colon, then the given
 * text, as in DAY: followed by that text.
 */
package com.selvavia.intervals.exception;

import com.selvavia.intervals.IntervalUnit;

/**
 * Thrown when the values of an interval don't make a valid interval.
 */
public class InvalidIntervalException extends RuntimeException {

	private static final long serialVersionUID = -2409468383553049318L;

	public InvalidIntervalException(IntervalUnit intervalUnit, String message) {
		super(intervalUnit.name() + ": " + message);
	}
}
