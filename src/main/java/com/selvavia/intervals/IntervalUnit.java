package com.selvavia.intervals;

import java.util.Calendar;

import org.apache.tapestry5.json.JSONObject;

/**
 * A unit of time intervals.
 */
public interface IntervalUnit {

	/**
	 * Returns the name of this unit. Enums already implement this method
	 * through {@link Enum#name()}.
	 * 
	 * @return the name of this unit
	 */
	String name();

	/**
	 * Returns the unit node name in JSON.
	 * 
	 * @return the unit node name
	 */
	String getUnitNodeName();

	/**
	 * Formats a timestamp relative to this unit as absolute JSON node.
	 * 
	 * @param time
	 *            time to format
	 * 
	 * @return the absolute JSON node
	 */
	JSONObject buildAbsoluteNode(long time);

	/**
	 * Parses the calendar instance from a JSON absolute node.
	 * 
	 * @param node
	 *            the absolute JSON node
	 * 
	 * @return the parsed calendar
	 */
	Calendar parseAbsolute(JSONObject node);

	/**
	 * Formats a calendar value inside an interval.
	 * 
	 * @param value
	 *            the calendar to format
	 * 
	 * @return a String describing the calendar value
	 */
	String format(Calendar value);

}
