/*
 * Lets the user edit a chart's rescale settings: minimum, maximum, step and an auto flag. The
 * dialog fills its fields from the RescaleSettings given to the constructor and formats them with
 * that object's formatter. OK parses the fields back into the settings, and Reset calls reset() on
 * them. Either button then runs the callback. Cancel only closes the dialog.
 */
package com.selvavia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.selvavia.R;
import com.selvavia.view.report.chart.RescaleSettings;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;

public class RescaleDialog extends DialogFragment {

	private Runnable callback;
	private RescaleSettings rescaleSettings;

	/** For the system's re-creation only. */
	public RescaleDialog() {
	}

	/**
	 * The no-argument constructor leaves callback null, so onCreate closes that instance.
	 * onCreateDialog reads rescaleSettings without a null check.
	 */
	public RescaleDialog(RescaleSettings rescaleSettings, Runnable callback) {
		this.callback = callback;
		this.rescaleSettings = rescaleSettings;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Re-created by the system without its caller's chart settings and callback:
		// it closes instead of crashing.
		if (callback == null) {
			// Turning off showsDialog before dismissing keeps the fragment from building its
			// dialog, which would read the missing settings.
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View root = getActivity().getLayoutInflater().inflate(R.layout.rescale_dialog, null);

		final EditText rescaleMin = (EditText) root.findViewById(R.id.edit_rescale_min);
		final EditText rescaleMax = (EditText) root.findViewById(R.id.edit_rescale_max);
		final EditText rescaleStep = (EditText) root.findViewById(R.id.edit_rescale_step);
		final CheckBox rescaleAuto = (CheckBox) root.findViewById(R.id.edit_rescale_auto);

		// allow only digits and approved separators
		InputFilter numberFilter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// If any inserted character is not a digit or one of the settings' separators, the
				// whole insertion is dropped. For example, pasting "12a" adds nothing. A minus
				// sign is also rejected. Returning null accepts the text unchanged.
				for (int i = start; i < end; i++) {
					char c = source.charAt(i);
					if (!Character.isDigit(c) && rescaleSettings.getGroupSeparator().indexOf(c) < 0
							&& rescaleSettings.getDecimalSeparator().indexOf(c) < 0) {
						return "";
					}
				}
				return null;
			}
		};
		rescaleMin.setFilters(new InputFilter[] { numberFilter });
		rescaleMax.setFilters(new InputFilter[] { numberFilter });
		rescaleStep.setFilters(new InputFilter[] { numberFilter });

		// Only max and step follow the auto box; min stays editable either way.
		rescaleAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				rescaleMax.setEnabled(!isChecked);
				rescaleStep.setEnabled(!isChecked);
			}
		});

		// The same formatter both displays and parses the values, so the separators allowed by the
		// filter match what the parser expects.
		final DecimalFormat format = rescaleSettings.getFormatter();

		BigDecimal min = rescaleSettings.getMin();
		BigDecimal max = rescaleSettings.getMax();
		BigDecimal step = rescaleSettings.getStep();

		rescaleMin.setText(format.format(min));
		rescaleMax.setText(format.format(max));
		rescaleStep.setText(format.format(step));
		rescaleAuto.setChecked(rescaleSettings.isAuto());
		rescaleMax.setEnabled(!rescaleSettings.isAuto());
		rescaleStep.setEnabled(!rescaleSettings.isAuto());

		return new AlertDialog.Builder(getActivity()).setTitle(R.string.rescale_title)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// update the settings based on dialog state
						try {
							// If any field fails to parse, for instance when it is empty, set() is
							// skipped for all three values. The auto flag is still stored and the
							// callback still runs.
							rescaleSettings.set((BigDecimal) format.parse(rescaleMin.getText().toString()),
									(BigDecimal) format.parse(rescaleMax.getText().toString()),
									(BigDecimal) format.parse(rescaleStep.getText().toString()));
						} catch (ParseException e) {
							Log.e("PARSE", "Failed to parse number", e);
						}
						rescaleSettings.setAuto(rescaleAuto.isChecked());
						callback.run();
					}
				})
				.setNeutralButton(getString(R.string.reset), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The callback also runs after a reset, so the caller sees the restored
						// settings.
						rescaleSettings.reset();
						callback.run();
					}
				}).setNegativeButton(getString(R.string.cancel), null).setInverseBackgroundForced(true).setView(root)
				.create();
	}
}
