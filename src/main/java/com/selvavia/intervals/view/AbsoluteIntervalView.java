/*
 * Edits an absolute interval through per-unit text fields for start and end. init stores the unit
 * and listener through the parent, fills the fields from an existing AbsoluteInterval, and reveals
 * and watches only the fields the unit needs. buildInterval reads those fields back by unit into
 * two Calendars. Once a listener is set, every edit to a watched field makes the parent call
 * buildInterval and hand the result, or null for bad input, to that listener. init must run before
 * buildInterval, since it looks up the fields and sets the unit they are read by.
 */
package com.selvavia.intervals.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.EditText;

import com.selvavia.R;
import com.selvavia.dialog.IntervalStartEndDialog;
import com.selvavia.intervals.AbsoluteInterval;
import com.selvavia.intervals.DateUnit;
import com.selvavia.intervals.Interval;
import com.selvavia.intervals.IntervalUnit;
import com.selvavia.intervals.TimeUnit;
import com.selvavia.intervals.exception.InvalidIntervalException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Widget for editing an absolute date/time interval.
 * 
 * @param <U>
 *            type of interval unit
 */
public class AbsoluteIntervalView<U extends IntervalUnit> extends AbstractIntervalView<U> {

	/** Absolute interval's start and end values (split by unit). */
	private EditText startHour, startMinute, startSecond, startDay, startWeek, startMonth, startQuarter, startYear,
			endHour, endMinute, endSecond, endDay, endWeek, endMonth, endQuarter, endYear;

	/**
	 * Creates a new view for editing an absolute interval.
	 * 
	 * @param context
	 *            the current context
	 */
	public AbsoluteIntervalView(Context context) {
		super(context, R.layout.absolute_interval);
	}

	@Override
	public void init(final U unit, Interval<U> interval,
			OnIntervalUpdatedListener<U> onIntervalUpdatedListener) {
		super.init(unit, interval, onIntervalUpdatedListener);
		
		startHour = (EditText) findViewById(R.id.interval_set_start_hour);
		startMinute = (EditText) findViewById(R.id.interval_set_start_minute);
		startSecond = (EditText) findViewById(R.id.interval_set_start_second);

		startDay = (EditText) findViewById(R.id.interval_set_start_day);
		startWeek = (EditText) findViewById(R.id.interval_set_start_week);
		startMonth = (EditText) findViewById(R.id.interval_set_start_month);
		startQuarter = (EditText) findViewById(R.id.interval_set_start_quarter);
		startYear = (EditText) findViewById(R.id.interval_set_start_year);

		endHour = (EditText) findViewById(R.id.interval_set_end_hour);
		endMinute = (EditText) findViewById(R.id.interval_set_end_minute);
		endSecond = (EditText) findViewById(R.id.interval_set_end_second);

		endDay = (EditText) findViewById(R.id.interval_set_end_day);
		endWeek = (EditText) findViewById(R.id.interval_set_end_week);
		endMonth = (EditText) findViewById(R.id.interval_set_end_month);
		endQuarter = (EditText) findViewById(R.id.interval_set_end_quarter);
		endYear = (EditText) findViewById(R.id.interval_set_end_year);

		// Only an AbsoluteInterval pre-fills the fields; any other interval, or null, leaves them
		// untouched here.
		if (interval instanceof AbsoluteInterval) {
			AbsoluteInterval<?> abs = ((AbsoluteInterval<?>) interval);
			// Calendar values are copied straight into text; HOUR_OF_DAY runs 0–23, so a 3 PM
			// start shows as 15.
			startHour.setText("" + abs.getStart().get(Calendar.HOUR_OF_DAY));
			startMinute.setText("" + abs.getStart().get(Calendar.MINUTE));
			startSecond.setText("" + abs.getStart().get(Calendar.SECOND));

			startDay.setText("" + abs.getStart().get(Calendar.DAY_OF_MONTH));
			startWeek.setText("" + abs.getStart().get(Calendar.WEEK_OF_YEAR));
			// Calendar.MONTH counts from 0, so August (7) shows as month 8, and its quarter as 7 /
			// 3 + 1 = 3.
			startMonth.setText("" + (abs.getStart().get(Calendar.MONTH) + 1));
			startQuarter.setText("" + ((abs.getStart().get(Calendar.MONTH)) / 3 + 1));
			// A week is shown with the year it belongs to, which its week number is counted in.
			startYear.setText("" + (unit == DateUnit.WEEK ? DateUnit.weekYear(abs.getStart()) : abs.getStart().get(Calendar.YEAR)));

			endHour.setText("" + abs.getEnd().get(Calendar.HOUR_OF_DAY));
			endMinute.setText("" + abs.getEnd().get(Calendar.MINUTE));
			endSecond.setText("" + abs.getEnd().get(Calendar.SECOND));

			endDay.setText("" + abs.getEnd().get(Calendar.DAY_OF_MONTH));
			endWeek.setText("" + abs.getEnd().get(Calendar.WEEK_OF_YEAR));
			endMonth.setText("" + (abs.getEnd().get(Calendar.MONTH) + 1));
			endQuarter.setText("" + ((abs.getEnd().get(Calendar.MONTH)) / 3 + 1));
			endYear.setText("" + (unit == DateUnit.WEEK ? DateUnit.weekYear(abs.getEnd()) : abs.getEnd().get(Calendar.YEAR)));
		}

		// Fields are only made visible here, never hidden, and the checks overlap so finer units
		// also get coarser fields: SECOND shows second, minute and hour, MINUTE shows minute and
		// hour, and any TimeUnit shows the hour. listen is called only after the text was set
		// above, so pre-filling does not notify the listener.
		if (unit == TimeUnit.SECOND) {
			findViewById(R.id.interval_label_second).setVisibility(VISIBLE);
			startSecond.setVisibility(VISIBLE);
			endSecond.setVisibility(VISIBLE);
			listen(startSecond, endSecond);
		}
		if (unit == TimeUnit.SECOND || unit == TimeUnit.MINUTE) {
			findViewById(R.id.interval_label_minute).setVisibility(VISIBLE);
			startMinute.setVisibility(VISIBLE);
			endMinute.setVisibility(VISIBLE);
			listen(startMinute, endMinute);
		}
		if (unit instanceof TimeUnit) {
			findViewById(R.id.interval_label_hour).setVisibility(VISIBLE);
			startHour.setVisibility(VISIBLE);
			endHour.setVisibility(VISIBLE);
			listen(startHour, endHour);
		}

		// The date fields follow the same overlap: DAY shows day, month and year; WEEK shows week
		// and year; MONTH shows month and year; QUARTER shows quarter and year; YEAR shows only
		// the year.
		if (unit == DateUnit.DAY) {
			findViewById(R.id.interval_label_day).setVisibility(VISIBLE);
			startDay.setVisibility(VISIBLE);
			endDay.setVisibility(VISIBLE);
			listen(startDay, endDay);
		}
		if (unit == DateUnit.WEEK) {
			findViewById(R.id.interval_label_week).setVisibility(VISIBLE);
			startWeek.setVisibility(VISIBLE);
			endWeek.setVisibility(VISIBLE);
			listen(startWeek, endWeek);
		}
		if (unit == DateUnit.DAY || unit == DateUnit.MONTH) {
			findViewById(R.id.interval_label_month).setVisibility(VISIBLE);
			startMonth.setVisibility(VISIBLE);
			endMonth.setVisibility(VISIBLE);
			listen(startMonth, endMonth);
		}
		if (unit == DateUnit.QUARTER) {
			findViewById(R.id.interval_label_quarter).setVisibility(VISIBLE);
			startQuarter.setVisibility(VISIBLE);
			endQuarter.setVisibility(VISIBLE);
			listen(startQuarter, endQuarter);
		}
		if (unit instanceof DateUnit) {
			findViewById(R.id.interval_label_year).setVisibility(VISIBLE);
			startYear.setVisibility(VISIBLE);
			endYear.setVisibility(VISIBLE);
			listen(startYear, endYear);
		}
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public Interval<U> buildInterval() {
		// Both stay null if the unit matches no branch or if parsing fails.
		Calendar start = null, end = null;

		if (unit == DateUnit.DAY) {
			// parse joins the fields with "-" and reads them with a non-lenient format, and an
			// empty or non-numeric field counts as 0. For example, 2021, 2 and 30 give
			// "2021-2-30", which is rejected, so start becomes null.
			start = parse("y-M-d", startYear, startMonth, startDay);
			end = parse("y-M-d", endYear, endMonth, endDay);
		} else if (unit == DateUnit.WEEK) {
			// Y is the year the week belongs to, as the year field shows it.
			start = parse("Y-w", startYear, startWeek);
			end = parse("Y-w", endYear, endWeek);
		} else if (unit == DateUnit.MONTH) {
			start = parse("y-M", startYear, startMonth);
			end = parse("y-M", endYear, endMonth);
		} else if (unit == DateUnit.QUARTER) {
			// The quarter is turned into its first month, q * 3 - 2, so quarter 3 gives month 7,
			// and that month is then parsed as year-month. Quarter 5 gives month 13, which the
			// non-lenient parser rejects; a failure on either side clears both start and end.
			SimpleDateFormat parser = new SimpleDateFormat("y-M");
			parser.setLenient(false);
			try {
				start = Calendar.getInstance();
				start.setTime(parser.parse(getFrom(startYear) + "-" + ((getFrom(startQuarter) * 3) - 2)));
				end = Calendar.getInstance();
				end.setTime(parser.parse(getFrom(endYear) + "-" + ((getFrom(endQuarter) * 3) - 2)));
			} catch (ParseException e) {
				start = null;
				end = null;
			}
		} else if (unit == DateUnit.YEAR) {
			start = parse("y", startYear);
			end = parse("y", endYear);
		} else if (unit == TimeUnit.SECOND) {
			// Only the clock fields are read for time units; a value out of range for the
			// non-lenient parser, such as minute 60, leaves that calendar null.
			start = parse("H-m-s", startHour, startMinute, startSecond);
			end = parse("H-m-s", endHour, endMinute, endSecond);
		} else if (unit == TimeUnit.MINUTE) {
			start = parse("H-m", startHour, startMinute);
			end = parse("H-m", endHour, endMinute);
		} else if (unit == TimeUnit.HOUR) {
			start = parse("H", startHour);
			end = parse("H", endHour);
		}

		// start or end may still be null here. Any InvalidIntervalException from the constructor
		// is swallowed and null is returned, and that null is what the listener receives for
		// invalid input.
		AbsoluteInterval<U> interval = null;
		try {
			interval = new AbsoluteInterval<U>(unit, start, end);
		} catch (InvalidIntervalException e) {
			// no interval, invalid input
		}
		return interval;
	}

	/**
	 * Tells callers this view edits the ABSOLUTE kind of interval from the start/end dialog.
	 */
	@Override
	public IntervalStartEndDialog.IntervalType getType() {
		return IntervalStartEndDialog.IntervalType.ABSOLUTE;
	}

}
