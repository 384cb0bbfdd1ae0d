/*
 * A time version of DateTimeIntervalView: it offers every TimeUnit, starts at HOUR, titles itself
 * with the interval_time string and reports the shared empty time interval when unchecked.
 */
package com.selvavia.intervals.view;

import android.content.Context;
import android.util.AttributeSet;

import com.selvavia.R;
import com.selvavia.intervals.EmptyInterval;
import com.selvavia.intervals.Interval;
import com.selvavia.intervals.TimeUnit;

public class TimeIntervalView extends DateTimeIntervalView<TimeUnit> {

	public TimeIntervalView(Context context) {
		super(context);
	}

	public TimeIntervalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeIntervalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Interval<TimeUnit> getEmptyInterval() {
		return EmptyInterval.TIME_INSTANCE;
	}

	@Override
	protected TimeUnit[] getUnitValues() {
		return TimeUnit.values();
	}

	@Override
	protected TimeUnit getDefaultUnit() {
		return TimeUnit.HOUR;
	}

	@Override
	protected int getTitleResource() {
		return R.string.interval_time;
	}

}
