/*
 * Shows a multi-choice dialog over the include statuses in a map, one row per key, and writes the
 * choices back only when OK is pressed. onCreateDialog copies the keys into a list so row indexes
 * stay fixed and seeds a checked array from the statuses. The row listener updates that array, and
 * OK copies each entry to its status before running the callback. Cancel discards the array and
 * leaves the statuses as they were.
 */
package com.selvavia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.selvavia.R;
import com.selvavia.view.report.chart.IncludeStatus;
import com.selvavia.view.report.chart.RescaleSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dialog listing the elements of a view with a check box each; OK includes the checked ones and
 * excludes the others, then runs the callback.
 */
public abstract class AbstractConfigDialog extends DialogFragment {

	/**
	 * Shared with the caller: OK changes these IncludeStatus objects in place, so the caller's map
	 * already holds the new state when the callback runs.
	 */
	private final Map<String, IncludeStatus> includeStatus;
	private final RescaleSettings rescaleSettings;
	private final Runnable callback;

	public AbstractConfigDialog(Map<String, IncludeStatus> includeStatus, Runnable callback) {
		this(includeStatus, null, callback);
	}

	public AbstractConfigDialog(Map<String, IncludeStatus> includeStatus, RescaleSettings rescaleSettings,
			Runnable callback) {
		this.includeStatus = includeStatus;
		this.rescaleSettings = rescaleSettings;
		this.callback = callback;
	}

	/**
	 * @return the dialog's title
	 */
	protected abstract String getTitleLabel();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The list fixes one order of keys, so row i, checked[i] and keys.get(i) always refer to
		// the same key; with keys A and B, tapping row 1 changes checked[1], and OK then sets B's
		// status.
		final List<String> keys = new ArrayList<String>(includeStatus.keySet());
		final boolean[] checked = new boolean[keys.size()];
		for (int i = 0; i < checked.length; i++) {
			checked[i] = includeStatus.get(keys.get(i)).isIncluded();
		}
		return new AlertDialog.Builder(getActivity()).setTitle(getTitleLabel())
				.setMultiChoiceItems(keys.toArray(new String[keys.size()]), checked,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						})
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0; i < checked.length; i++) {
							includeStatus.get(keys.get(i)).setIncluded(checked[i]);
						}
						callback.run();
					}
				}).setNegativeButton(getString(R.string.cancel), null).create();
	}
}
