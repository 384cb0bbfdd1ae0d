package com.selvavia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvavia.SelvaviaApplication;
import com.selvavia.R;
import com.selvavia.intervals.AbsoluteInterval;
import com.selvavia.intervals.CustomInterval;
import com.selvavia.intervals.Interval;
import com.selvavia.intervals.IntervalUnit;
import com.selvavia.intervals.RelativeInterval;
import com.selvavia.intervals.view.AbsoluteIntervalView;
import com.selvavia.intervals.view.AbstractIntervalView;
import com.selvavia.intervals.view.CustomIntervalView;
import com.selvavia.intervals.view.RelativeIntervalView;

/**
 * Composite dialog for changing an interval. It allows choosing the interval
 * type and building an interval of the specified type for any of the 3 types.
 * 
 * @param <U> unit of interval
 */
public class IntervalStartEndDialog<U extends IntervalUnit> extends DialogFragment implements
		AbstractIntervalView.OnIntervalUpdatedListener<U> {

	/**
	 * Index into the adapter is the IntervalType ordinal; the selected item is compared with the
	 * current view's type to decide whether to rebuild.
	 */
	private Spinner intervalType;
	private FrameLayout intervalFrame;
	/**
	 * Null until the first updateIntervalFrame call, and again if the selected type has no
	 * matching view.
	 */
	private AbstractIntervalView<U> intervalView;
	private U unit;
	/**
	 * Initial interval from init(); every new view built on a type switch starts from this same
	 * value.
	 */
	private Interval<U> interval;
	private OnIntervalSetListener<U> onIntervalSetListener;
	// keep track of the dialog for changing button status
	private AlertDialog dialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Parent is null because the AlertDialog decides the layout parameters of the custom view.
		View parent = getActivity().getLayoutInflater().inflate(R.layout.interval_start_end, null);
		dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.interval_set_title)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onIntervalSetListener != null) {
							// The button is enabled only while the last built interval was
							// non-null, so this normally passes a complete interval.
							onIntervalSetListener.intervalSet(intervalView.buildInterval());
						}
					}
				}).setNegativeButton(getString(R.string.cancel), null).setInverseBackgroundForced(true).setView(parent)
				.create();
		// Filling the frame waits until the dialog is shown, because getButton returns null before
		// that and updateButtonStatus would fail.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// fill in the selected interval, update button and remove flags
				updateIntervalFrame();
				updateButtonStatus(interval);
				// AlertDialog blocks the soft keyboard when its content has no text editor at
				// creation; the interval views are added later, so the flags are cleared to let
				// their fields take input.
				IntervalStartEndDialog.this.dialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			}
		});

		intervalType = (Spinner) parent.findViewById(R.id.interval_type);
		// ArrayAdapter shows each item through toString(), which IntervalType returns as its
		// localized label.
		ArrayAdapter<IntervalType> adapter = new ArrayAdapter<IntervalType>(getActivity(),
				android.R.layout.simple_spinner_item, IntervalType.values()) {

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				TextView textView = (TextView) convertView;
				if (textView == null) {
					// Reuses the recycled row when one is passed in and inflates the system
					// drop-down layout only otherwise.
					textView = (TextView) getActivity().getLayoutInflater().inflate(
							android.R.layout.simple_spinner_dropdown_item, parent, false);
				}
				textView.setText(getItem(position).toString());
				return textView;
			}
		};
		intervalType.setAdapter(adapter);
		// Null or unrecognized intervals map to ABSOLUTE, so some type is always selected.
		intervalType.setSelection(adapter.getPosition(IntervalType.getType(interval)));
		intervalType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner can also report its initial selection; the type check in
				// updateIntervalFrame makes such repeat calls a no-op.
				updateIntervalFrame();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				updateIntervalFrame();
			}
		});

		intervalFrame = (FrameLayout) parent.findViewById(R.id.interval_container);
		return dialog;
	}

	/** Updates the interval frame to show the currently selected type. */
	private void updateIntervalFrame() {
		// if the selected interval type actually changed
		if (intervalView == null || intervalView.getType() != intervalType.getSelectedItem()) {
			// Only one interval view is kept in the frame at a time; any input typed into the old
			// view is dropped.
			intervalFrame.removeAllViews();
			// create the appropriate type of interval view
			switch ((IntervalType) intervalType.getSelectedItem()) {
			case ABSOLUTE:
				intervalView = new AbsoluteIntervalView<U>(getActivity());
				break;
			case RELATIVE:
				intervalView = new RelativeIntervalView<U>(getActivity());
				break;
			case CUSTOM:
				intervalView = new CustomIntervalView<U>(getActivity());
				break;
			default:
				intervalView = null;
				break;
			}
			// if we have a new view supported
			if (intervalView != null) {
				// The dialog registers itself so every edit re-evaluates the positive button.
				intervalView.init(unit, interval, this);
				intervalFrame.addView(intervalView);
			}
			// update button status to match the current interval input
			updateButtonStatus(intervalView != null ? intervalView.buildInterval() : null);
		}
	}

	/**
	 * Updates the status of the dialog buttons to match the passed interval.
	 * 
	 * @param interval interval built for the selected interval type
	 */
	private void updateButtonStatus(Interval<?> interval) {
		// Positive is enabled exactly when the interval is non-null, for example an incomplete or
		// invalid input that builds null.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(interval != null);
	}

	/**
	 * Initializes the dialog with date units and an interval to set.
	 * 
	 * @param unit unit of interval
	 * @param interval interval to set
	 * @param onIntervalSetListener listener learning about new selected
	 *            intervals
	 */
	public void init(U unit, Interval<U> interval, OnIntervalSetListener<U> onIntervalSetListener) {
		// Must be called before the dialog is shown, because unit and interval are read during
		// show and type selection.
		this.unit = unit;
		this.interval = interval;
		this.onIntervalSetListener = onIntervalSetListener;
	}

	@Override
	public void onIntervalUpdated(Interval<U> interval) {
		updateButtonStatus(interval);
	}

	/** Types of interval supported by this dialog. */
	public enum IntervalType {

		ABSOLUTE(R.string.interval_absolute), RELATIVE(R.string.interval_relative), CUSTOM(R.string.interval_custom);

		private final int resId;

		private IntervalType(int resId) {
			this.resId = resId;
		}

		/**
		 * Returns the type that can be used to edit the specified interval.
		 * 
		 * @param interval interval to edit
		 * @return type corresponding to the interval
		 */
		private static IntervalType getType(Interval<?> interval) {
			// Checks run from most to least specific, and anything else, including null, falls
			// back to ABSOLUTE.
			return interval instanceof AbsoluteInterval ? ABSOLUTE : interval instanceof RelativeInterval ? RELATIVE
					: interval instanceof CustomInterval ? CUSTOM : ABSOLUTE;
		}

		@Override
		public String toString() {
			// Read on each call, so labels follow the application's current locale resources.
			return SelvaviaApplication.getContext().getString(resId);
		}
	}

	/**
	 * Listener which is notified when an interval is selected.
	 * 
	 * @param <U> unit of interval
	 */
	public interface OnIntervalSetListener<U extends IntervalUnit> {

		/**
		 * Called when a new interval is selected through the dialog.
		 * 
		 * @param interval new interval
		 */
		void intervalSet(Interval<U> interval);
	}
}
