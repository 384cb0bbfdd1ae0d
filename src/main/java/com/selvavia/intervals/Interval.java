/*
 * Base of the interval kinds: each subclass builds the node of its own kind, and toJson adds the
 * unit's name and wraps the node under the unit's node name, date or time. parse reverses this: it
 * finds the node by that name, reads unit and type, and hands the bounds to the matching subclass
 * constructor, so the constructors' checks also apply to parsed data.
 */
package com.selvavia.intervals;

import org.apache.tapestry5.json.JSONObject;

/**
 * A date or time interval of a view, in a unit. Its JSON is the view's date/time definition:
 * <code>{"date": {"unit": "DAY", "type": "absolute", "start": {...}, "end": {...}}}</code>.
 * 
 * @param <U>
 *            type of interval unit
 */
public abstract class Interval<U extends IntervalUnit> {

	private final U intervalUnit;

	protected Interval(U intervalUnit) {
		this.intervalUnit = intervalUnit;
	}

	/**
	 * @return the node describing this interval, without its unit
	 */
	abstract JSONObject buildIntervalNode();

	public JSONObject toJson() {
		JSONObject node = buildIntervalNode();
		// The unit is added after the subclass built its node, so subclasses never write it; a
		// relative DAY interval from -7 to 0 becomes {"date": {"type": "relative", "start": -7,
		// "end": 0, "unit": "DAY"}}.
		node.put("unit", intervalUnit.name());
		return new JSONObject().put(intervalUnit.getUnitNodeName(), node);
	}

	public boolean isEmpty() {
		return false;
	}

	public U getIntervalUnit() {
		return intervalUnit;
	}

	/**
	 * @return the date interval of the definition, null if it holds none
	 */
	public static Interval<DateUnit> parseDateInterval(JSONObject definition) {
		return parse(definition, DateUnit.class);
	}

	/**
	 * @return the time interval of the definition, null if it holds none
	 */
	public static Interval<TimeUnit> parseTimeInterval(JSONObject definition) {
		return parse(definition, TimeUnit.class);
	}

	private static <U extends Enum<U> & IntervalUnit> Interval<U> parse(JSONObject definition, Class<U> unitClass) {
		// All constants of one enum share a node name, so the first constant gives it before the
		// unit is known.
		String nodeName = unitClass.getEnumConstants()[0].getUnitNodeName();
		// A null definition, a missing node, or a node without unit or type yields null rather
		// than an exception.
		JSONObject node = definition == null || !definition.has(nodeName) ? null : definition.getJSONObject(nodeName);
		if (node == null || !node.has("unit") || !node.has("type")) {
			return null;
		}
		// An unknown unit name makes Enum.valueOf throw IllegalArgumentException, while an unknown
		// type falls through to null below.
		U unit = Enum.valueOf(unitClass, node.getString("unit"));
		String type = node.getString("type");
		if (AbsoluteInterval.TYPE.equals(type)) {
			return new AbsoluteInterval<U>(unit, unit.parseAbsolute(node.getJSONObject("start")),
					unit.parseAbsolute(node.getJSONObject("end")));
		} else if (RelativeInterval.TYPE.equals(type)) {
			return new RelativeInterval<U>(unit, node.getInt("start"), node.getInt("end"));
		} else if (CustomInterval.TYPE.equals(type)) {
			return new CustomInterval<U>(unit, node.getString("start"), node.getString("end"));
		}
		return null;
	}
}
