/*
 * A FrameLayout that lets the user switch an interval on or off, pick its unit from a spinner and
 * open a dialog to edit its start and end. Call init once after construction: it inflates the
 * layout, wires the check box, spinner and row listeners, and fills the from and to texts. Until
 * then the widget fields are null. The interval field is shared state. The dialog callback
 * replaces it, and updateInterval rebuilds it with the spinner's unit when the unit differs.
 * getInterval hands it out only while the check box is checked. Subclasses supply the units, the
 * default unit, the empty interval and the title.
 */
package com.selvavia.intervals.view;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvavia.R;
import com.selvavia.dialog.IntervalStartEndDialog;
import com.selvavia.intervals.AbsoluteInterval;
import com.selvavia.intervals.CustomInterval;
import com.selvavia.intervals.Interval;
import com.selvavia.intervals.IntervalUnit;
import com.selvavia.intervals.RelativeInterval;

/**
 * View item for setting up a date or time interval.
 * 
 * @param <U>
 *        unit type used by the interval
 */
@SuppressWarnings("unchecked")
public abstract class DateTimeIntervalView<U extends IntervalUnit> extends FrameLayout {

	/** The component's interval. */
	private Interval<U> interval;
	/** A check box indicating whether the preference has an interval or not. */
	private CheckBox hasInterval;
	/** A spinner with available interval units. */
	private Spinner intervalUnits;
	/** TextView with start value. */
	private TextView from;
	/** TextView with end value. */
	private TextView to;

	public DateTimeIntervalView(Context context) {
		super(context);
	}

	public DateTimeIntervalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DateTimeIntervalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(final Interval<U> interval, final FragmentManager fragmentManager) {
		inflate(getContext(), R.layout.interval_item, this);

		this.interval = interval;

		// set up interval on/off switch
		((TextView) findViewById(R.id.interval_set_text)).setText(getTitleResource());
		hasInterval = (CheckBox) findViewById(R.id.interval_set);
		// The box starts checked only for a non-null, non-empty interval.
		hasInterval.setChecked(interval != null && !interval.isEmpty());
		hasInterval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateHasInterval();
			}
		});
		// The listener reacts only to later changes, so the row visibility is applied once here to
		// match the initial checked state.
		updateHasInterval();

		// set up interval unit list
		intervalUnits = (Spinner) findViewById(R.id.interval_unit);
		// The drop-down rows reuse convertView when one is given and show each unit's toString.
		ArrayAdapter<U> adapter = new ArrayAdapter<U>(getContext(), android.R.layout.simple_spinner_item, getUnitValues()) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) convertView;
				if (view == null) {
					view = (TextView) LayoutInflater.from(getContext())
							.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
				}
				view.setText(getItem(position).toString());
				return view;
			}
		};
		intervalUnits.setAdapter(adapter);
		// A missing or empty interval selects the subclass's default unit. Otherwise the
		// interval's own unit is preselected, so the first updateInterval finds no unit change.
		if (interval == null || interval.isEmpty()) {
			intervalUnits.setSelection(adapter.getPosition(getDefaultUnit()));
		} else {
			intervalUnits.setSelection(adapter.getPosition(interval.getIntervalUnit()));
		}
		// Any selection change runs updateInterval, which converts the stored interval to the
		// newly chosen unit and redraws the texts.
		intervalUnits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateInterval();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				updateInterval();
			}
		});

		// set up from and to fields
		OnClickListener editStartEnd = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets the spinner's unit together with the stored interval, which
				// updateInterval has already aligned to that unit.
				IntervalStartEndDialog<U> startEndDialog = new IntervalStartEndDialog<U>();
				startEndDialog.init((U) intervalUnits.getSelectedItem(), DateTimeIntervalView.this.interval,
						new IntervalStartEndDialog.OnIntervalSetListener<U>() {
					@Override
					public void intervalSet(Interval<U> interval) {
						// The dialog's result replaces the stored interval. updateInterval then
						// converts it if its unit differs from the spinner's and refreshes the
						// texts.
						DateTimeIntervalView.this.interval = interval;
						updateInterval();
					}
				});
				startEndDialog.show(fragmentManager, "interval_start_end");
			}
		};
		findViewById(R.id.row_from).setOnClickListener(editStartEnd);
		findViewById(R.id.row_to).setOnClickListener(editStartEnd);
		from = (TextView) findViewById(R.id.interval_from);
		to = (TextView) findViewById(R.id.interval_to);

		// This must come after from and to are assigned above, because updateInterval writes to
		// both.
		updateInterval();
	}

	/**
	 * Updates the interval based on the selected values.
	 */
	private void updateInterval() {
		U unit = (U) intervalUnits.getSelectedItem();

		// Units are compared by reference. Each of the three known kinds is rebuilt with the same
		// start and end and the new unit. Any other kind is kept as it is.
		if (interval != null && interval.getIntervalUnit() != unit) {
			if (interval instanceof AbsoluteInterval) {
				AbsoluteInterval<?> abs = (AbsoluteInterval<?>) interval;
				interval = new AbsoluteInterval<U>(unit, abs.getStart(), abs.getEnd());
			} else if (interval instanceof RelativeInterval) {
				RelativeInterval<?> rel = (RelativeInterval<?>) interval;
				interval = new RelativeInterval<U>(unit, rel.getStart(), rel.getEnd());
			} else if (interval instanceof CustomInterval) {
				CustomInterval<?> cus = (CustomInterval<?>) interval;
				interval = new CustomInterval<U>(unit, cus.getStart(), cus.getEnd());
			}
		}

		// An absolute interval is formatted by the unit. A relative one shows its raw numbers,
		// e.g. start -3 and end 0 show "-3" and "0". A custom one shows its values directly. A
		// null or other interval shows the interval_none text in both fields.
		if (interval instanceof AbsoluteInterval) {
			AbsoluteInterval<?> abs = (AbsoluteInterval<?>) interval;
			from.setText(unit.format(abs.getStart()));
			to.setText(unit.format(abs.getEnd()));
		} else if (interval instanceof RelativeInterval) {
			RelativeInterval<?> rel = (RelativeInterval<?>) interval;
			from.setText("" + rel.getStart());
			to.setText("" + rel.getEnd());
		} else if (interval instanceof CustomInterval) {
			CustomInterval<?> cus = (CustomInterval<?>) interval;
			from.setText(cus.getStart());
			to.setText(cus.getEnd());
		} else {
			from.setText(getContext().getString(R.string.interval_none));
			to.setText(getContext().getString(R.string.interval_none));
		}
	}

	private void updateHasInterval() {
		// GONE, rather than a hidden state, removes the unit, from and to rows from the layout
		// when the box is unchecked.
		int visibility = hasInterval.isChecked() ? View.VISIBLE : View.GONE;
		findViewById(R.id.row_unit).setVisibility(visibility);
		findViewById(R.id.row_from).setVisibility(visibility);
		findViewById(R.id.row_to).setVisibility(visibility);
	}

	/**
	 * @return the currently shown interval
	 */
	public Interval<U> getInterval() {
		// Unchecking does not clear the field, so checking the box again brings back the previous
		// interval.
		return hasInterval.isChecked() ? interval : getEmptyInterval();
	}

	protected abstract U getDefaultUnit();

	protected abstract Interval<U> getEmptyInterval();

	protected abstract U[] getUnitValues();

	protected abstract int getTitleResource();

}
