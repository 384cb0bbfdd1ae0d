package com.selvavia.intervals.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.selvavia.dialog.IntervalStartEndDialog;
import com.selvavia.intervals.Interval;
import com.selvavia.intervals.IntervalUnit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * An abstract view for editing date/time intervals.
 * 
 * @param <U>
 *            type of interval unit
 */
public abstract class AbstractIntervalView<U extends IntervalUnit> extends FrameLayout {

	/** The type of unit used in this view. */
	protected U unit;
	/** The listener notifying when the interval changes. */
	protected OnIntervalUpdatedListener<U> onIntervalUpdatedListener;

	/**
	 * Creates a new view for editing an interval.
	 * 
	 * @param context
	 *            the current context
	 * @param viewResource
	 *            the layout to inflate
	 */
	public AbstractIntervalView(Context context, int viewResource) {
		super(context);
		// The layout is inflated into this frame, so subclasses can find their fields with
		// findViewById in init.
		inflate(context, viewResource, this);
	}

	/**
	 * Initializes the view with data.
	 * 
	 * @param unit
	 *            the interval unit
	 * @param interval
	 *            the interval
	 * @param onIntervalUpdatedListener
	 *            listener to notify of interval changes
	 */
	public void init(U unit, Interval<U> interval, OnIntervalUpdatedListener<U> onIntervalUpdatedListener) {
		this.unit = unit;
		this.onIntervalUpdatedListener = onIntervalUpdatedListener;
	}

	/**
	 * @param field
	 *            field to read
	 * @return the field's value as int, 0 if it's not a number
	 */
	protected int getFrom(EditText field) {
		// Empty, non-numeric or too-large text reads as 0. That is valid for an hour or minute,
		// but a blank month becomes 0 and then fails non-lenient parsing.
		int value = 0;

		try {
			value = Integer.parseInt(field.getText().toString());
		} catch (NumberFormatException e) {
			// not a number, keeping 0
		}

		return value;
	}

	/**
	 * Joins the given fields' contents into a string separated by "-".
	 * 
	 * @param fields
	 *            the fields to read
	 * 
	 * @return the joined string
	 */
	private String append(EditText... fields) {
		String result = "";

		for (EditText field : fields) {
			// Each number gets a leading "-" and the first one is stripped: 2024, 3, 7 gives
			// "2024-3-7". Numbers are re-rendered, so leading zeros disappear.
			result += "-" + getFrom(field);
		}
		// Guards the no-fields case, where the result stays empty.
		if (result.length() != 0) {
			result = result.substring(1);
		}

		return result;
	}

	/**
	 * Parses a calendar instance from the given pattern and field content.
	 * 
	 * @param pattern
	 *            the parsing pattern
	 * @param fields
	 *            fields that form the string that should be parsed according to
	 *            the pattern
	 * 
	 * @return the parsed calendar, <tt>null</tt> if parsing failed
	 */
	@SuppressLint("SimpleDateFormat")
	protected Calendar parse(String pattern, EditText... fields) {
		Calendar result = null;

		try {
			SimpleDateFormat parser = new SimpleDateFormat(pattern);
			// Non-lenient parsing rejects values such as April 31 instead of rolling them into the
			// next month, so bad input gives null.
			parser.setLenient(false);
			result = Calendar.getInstance();
			result.setTime(parser.parse(append(fields)));
		} catch (ParseException e) {
			// wrong values, returning null
			result = null;
		}

		return result;
	}

	/**
	 * Listens to text changes on a set of fields.
	 * 
	 * @param fields
	 *            fields to watch
	 */
	protected void listen(EditText... fields) {
		// One watcher is shared by all the given fields, and every edit rebuilds the whole
		// interval.
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				AbstractIntervalView.this.onTextChanged();
			}
		};
		for (EditText field : fields) {
			field.addTextChangedListener(watcher);
		}
	}

	/** Calls the {@link #onIntervalUpdatedListener} if it's set. */
	private void onTextChanged() {
		// With no listener, edits do nothing, so init may be passed a null listener.
		if (onIntervalUpdatedListener != null) {
			onIntervalUpdatedListener.onIntervalUpdated(buildInterval());
		}
	}

	/**
	 * Builds the interval according to the value set in this view. The interval
	 * might be <tt>null</tt> if the values are not valid.
	 * 
	 * @return the interval
	 */
	public abstract Interval<U> buildInterval();

	/**
	 * Returns the type of interval this view can edit.
	 * 
	 * @return the type of interval
	 */
	public abstract IntervalStartEndDialog.IntervalType getType();

	/**
	 * A listener that notifies when an interval changes.
	 * 
	 * @param <U>
	 *            type of interval unit
	 */
	public static interface OnIntervalUpdatedListener<U extends IntervalUnit> {

		/**
		 * Called when the interval is updated.
		 * 
		 * @param newInterval
		 *            the updated interval
		 */
		void onIntervalUpdated(Interval<U> newInterval);
	}
}
