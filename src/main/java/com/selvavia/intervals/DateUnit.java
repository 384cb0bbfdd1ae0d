/*
 * Defines the date units of an interval and converts one bound between a point in time, the JSON
 * node holding it and display text. buildAbsoluteNode and parseAbsolute are paired: the first
 * writes the year plus the unit's fields, the second rebuilds a calendar from those same keys with
 * all finer fields cleared. format gives the same fields as text, and weekYear keeps the year of
 * week bounds consistent with their week number.
 */
package com.selvavia.intervals;

import com.selvavia.R;
import com.selvavia.SelvaviaApplication;

import java.util.Calendar;

import org.apache.tapestry5.json.JSONObject;

/**
 * Units of date intervals. An absolute bound holds the year and the field of its unit.
 */
public enum DateUnit implements IntervalUnit {

	DAY(R.string.interval_unit_day, Calendar.DAY_OF_MONTH),
	WEEK(R.string.interval_unit_week, Calendar.WEEK_OF_YEAR),
	MONTH(R.string.interval_unit_month, Calendar.MONTH),
	/**
	 * QUARTER uses the MONTH field because a quarter is stored through its first month: months 0
	 * to 2 are quarter 1, months 9 to 11 quarter 4.
	 */
	QUARTER(R.string.interval_unit_quarter, Calendar.MONTH),
	YEAR(R.string.interval_unit_year, Calendar.YEAR);

	private final int resId;
	private final int field;

	private DateUnit(int resId, int field) {
		this.resId = resId;
		this.field = field;
	}

	@Override
	public String getUnitNodeName() {
		return "date";
	}

	@Override
	public JSONObject buildAbsoluteNode(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// For WEEK the year is the week's year, so 30 December falling in week 1 is written as
		// week 1 of the next year.
		JSONObject node = new JSONObject().put("year", this == WEEK ? weekYear(calendar) : calendar.get(Calendar.YEAR));
		switch (this) {
		case DAY:
			node.put("month", calendar.get(Calendar.MONTH) + 1);
			node.put("day", calendar.get(Calendar.DAY_OF_MONTH));
			break;
		case WEEK:
			node.put("week", calendar.get(Calendar.WEEK_OF_YEAR));
			break;
		case MONTH:
			node.put("month", calendar.get(Calendar.MONTH) + 1);
			break;
		case QUARTER:
			// Integer division maps the zero-based month to a quarter: August is month 7, and 7 /
			// 3 + 1 = 3.
			node.put("quarter", calendar.get(Calendar.MONTH) / 3 + 1);
			break;
		default:
			break;
		}
		return node;
	}

	@Override
	public Calendar parseAbsolute(JSONObject node) {
		Calendar calendar = Calendar.getInstance();
		// Clearing first leaves every field not set below at its start, so a MONTH bound becomes
		// the first of that month at midnight.
		calendar.clear();
		calendar.set(Calendar.YEAR, node.getInt("year"));
		switch (this) {
		case DAY:
			// The JSON month is one-based and the calendar's zero-based, so month 3 becomes index
			// 2, March.
			calendar.set(node.getInt("year"), node.getInt("month") - 1, node.getInt("day"));
			break;
		case WEEK:
			calendar.set(Calendar.WEEK_OF_YEAR, node.getInt("week"));
			// Moves to the first day of the locale's week, so a week bound points at the start of
			// that week.
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
			break;
		case MONTH:
			calendar.set(Calendar.MONTH, node.getInt("month") - 1);
			break;
		case QUARTER:
			calendar.set(Calendar.MONTH, node.getInt("quarter") * 3 - 3);
			break;
		default:
			break;
		}
		// read a field so the calendar computes its time from the fields set
		calendar.get(field);
		return calendar;
	}

	@Override
	public String format(Calendar value) {
		// Uses the week year for WEEK, as buildAbsoluteNode does, so a December date in week 1
		// prints with the next year and W1, matching its stored node.
		int year = this == WEEK ? weekYear(value) : value.get(Calendar.YEAR);
		switch (this) {
		case DAY:
			return String.format("%d-%02d-%02d", year, value.get(Calendar.MONTH) + 1, value.get(Calendar.DAY_OF_MONTH));
		case WEEK:
			return String.format("%d W%d", year, value.get(Calendar.WEEK_OF_YEAR));
		case MONTH:
			return String.format("%d-%02d", year, value.get(Calendar.MONTH) + 1);
		case QUARTER:
			return String.format("%d Q%d", year, value.get(Calendar.MONTH) / 3 + 1);
		default:
			return String.valueOf(year);
		}
	}

	/**
	 * The year that a date's week belongs to: late December days in week one count to the next
	 * year, early January days in the last week to the previous one.
	 */
	public static int weekYear(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		int week = calendar.get(Calendar.WEEK_OF_YEAR);
		if (week == 1 && calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
			return year + 1;
		}
		// Week numbers above 50 occur only at the end of a year, so a January date carrying one
		// belongs to the previous year; 1 January in week 52 gives the year before.
		if (week > 50 && calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
			return year - 1;
		}
		return year;
	}

	@Override
	public String toString() {
		return SelvaviaApplication.getContext().getString(resId);
	}
}
