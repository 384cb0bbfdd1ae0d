/*
 * A view for entering a relative interval's start and end as whole numbers of the selected unit.
 * init runs the superclass setup, then finds the two EditTexts and registers them through listen.
 * It prefills both only when the current interval is relative, and shows the unit's name.
 * buildInterval parses both fields into a new interval with the inherited unit. getFrom parses one
 * field.
 */
package com.selvavia.intervals.view;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.selvavia.R;
import com.selvavia.dialog.IntervalStartEndDialog;
import com.selvavia.intervals.Interval;
import com.selvavia.intervals.IntervalUnit;
import com.selvavia.intervals.RelativeInterval;
import com.selvavia.intervals.exception.InvalidIntervalException;

/**
 * View to set up relative interval start and end values.
 * 
 * @param <U>
 *        unit type used by the interval
 */
public class RelativeIntervalView<U extends IntervalUnit> extends AbstractIntervalView<U> {

	/** Field for the start value. */
	private EditText start;
	/** Field for the end value. */
	private EditText end;

	public RelativeIntervalView(Context context) {
		super(context, R.layout.relative_interval);
	}

	@Override
	public void init(U selectedUnit, Interval<U> currentInterval,
			OnIntervalUpdatedListener<U> onIntervalUpdatedListener) {
		super.init(selectedUnit, currentInterval, onIntervalUpdatedListener);

		// set up observed text fields
		start = (EditText) findViewById(R.id.interval_set_start_relative);
		end = (EditText) findViewById(R.id.interval_set_end_relative);
		listen(start, end);

		// set current values
		if (currentInterval instanceof RelativeInterval) {
			RelativeInterval<?> rel = (RelativeInterval<?>) currentInterval;
			start.setText(rel.getStart() + "");
			end.setText(rel.getEnd() + "");
		}
		((TextView) findViewById(R.id.interval_relative_unit)).setText(selectedUnit.toString());
	}

	@Override
	protected int getFrom(EditText field) {
		try {
			// Empty or non-numeric text gives 0, e.g. "" or "abc" give 0 while "12" gives 12.
			return Integer.parseInt(field.getText().toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public Interval<U> buildInterval() {
		try {
			// Start "-7" and end "0" build an interval from -7 to 0. An empty or non-numeric
			// field, or a pair the constructor rejects, gives null instead.
			return new RelativeInterval<U>(unit, Integer.parseInt(start.getText().toString()),
					Integer.parseInt(end.getText().toString()));
		} catch (NumberFormatException | InvalidIntervalException e) {
			return null;
		}
	}

	@Override
	public IntervalStartEndDialog.IntervalType getType() {
		return IntervalStartEndDialog.IntervalType.RELATIVE;
	}

}
