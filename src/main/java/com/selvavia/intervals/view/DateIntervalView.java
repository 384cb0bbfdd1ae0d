/*
 * Specialises DateTimeIntervalView for DateUnit by overriding its hooks: the shared empty date
 * interval, every DateUnit value as the unit choices, DAY as the default unit and the date title
 * string. Its three constructors only pass their arguments to the parent.
 */
package com.selvavia.intervals.view;

import android.content.Context;
import android.util.AttributeSet;

import com.selvavia.R;
import com.selvavia.intervals.DateUnit;
import com.selvavia.intervals.EmptyInterval;
import com.selvavia.intervals.Interval;

/**
 * Widget for editing a date interval.
 */
public class DateIntervalView extends DateTimeIntervalView<DateUnit> {

	/**
	 * Creates a new view for editing a date interval.
	 * 
	 * @param context
	 *            the current context
	 */
	public DateIntervalView(Context context) {
		super(context);
	}

	public DateIntervalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DateIntervalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Interval<DateUnit> getEmptyInterval() {
		// Hands out the shared static DATE_INSTANCE rather than building a fresh empty interval.
		return EmptyInterval.DATE_INSTANCE;
	}

	@Override
	protected DateUnit[] getUnitValues() {
		return DateUnit.values();
	}

	@Override
	protected DateUnit getDefaultUnit() {
		return DateUnit.DAY;
	}

	@Override
	protected int getTitleResource() {
		return R.string.interval_date;
	}

}
