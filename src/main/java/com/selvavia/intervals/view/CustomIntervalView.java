package com.selvavia.intervals.view;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.selvavia.R;
import com.selvavia.dialog.IntervalStartEndDialog;
import com.selvavia.intervals.CustomInterval;
import com.selvavia.intervals.Interval;
import com.selvavia.intervals.IntervalUnit;
import com.selvavia.intervals.exception.InvalidIntervalException;

/**
 * Widget for editing a custom string interval.
 * 
 * @param <U>
 *            type of interval unit
 */
public class CustomIntervalView<U extends IntervalUnit> extends AbstractIntervalView<U> {

	/** String interval's start and end values. */
	private EditText start, end;

	/**
	 * Creates a new view for editing a custom interval.
	 * 
	 * @param context
	 *            the current context
	 */
	public CustomIntervalView(Context context) {
		super(context, R.layout.custom_interval);
	}

	public void init(U unit, Interval<U> interval, OnIntervalUpdatedListener<U> onIntervalUpdatedListener) {
		super.init(unit, interval, onIntervalUpdatedListener);

		start = (EditText) findViewById(R.id.interval_set_start_custom);
		end = (EditText) findViewById(R.id.interval_set_end_custom);

		// Listeners are attached before prefilling, so setting the existing values already
		// notifies the listener, once per field.
		listen(start, end);

		if (interval instanceof CustomInterval) {
			CustomInterval<?> cus = ((CustomInterval<?>) interval);
			start.setText(cus.getStart());
			end.setText(cus.getEnd());
		}

		((TextView) findViewById(R.id.interval_custom_unit)).setText(unit.toString());
	}

	public Interval<U> buildInterval() {
		CustomInterval<U> interval = null;
		try {
			// Any text, even empty, is passed on. The CustomInterval constructor decides validity,
			// and a rejected pair gives null.
			interval = new CustomInterval<U>(unit, start.getText().toString(), end.getText().toString());
		} catch (InvalidIntervalException e) {
			// no valid interval
		}
		return interval;
	}

	@Override
	public IntervalStartEndDialog.IntervalType getType() {
		return IntervalStartEndDialog.IntervalType.CUSTOM;
	}

}
