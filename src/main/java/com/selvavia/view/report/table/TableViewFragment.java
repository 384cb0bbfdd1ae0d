/*
 * Hosts a table report by wrapping a TableViewLayout, built from the supplied loader, in a
 * centered white RelativeLayout. The progress bar is hidden once the layout reports its result.
 */
package com.selvavia.view.report.table;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selvavia.loader.TableViewLoader;
import com.selvavia.util.Utilities;
import com.selvavia.view.report.ReportViewFragment;

public class TableViewFragment extends ReportViewFragment {

	private TableViewLoader tableViewLoader;
	private TableViewDrilldownHandler tableViewDrilldownHandler;

	public TableViewFragment(TableViewLoader tableViewLoader) {
		this.tableViewLoader = tableViewLoader;
		Log.w("TableViewFragment", "This constructor should be removed! " + tableViewLoader);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final long start = System.currentTimeMillis();

		// Both hooks hide the progress bar, so it disappears whether loading the table dimensions
		// succeeds or fails.
		TableViewLayout tableViewLayout = new TableViewLayout(getActivity(), tableViewLoader) {
			@Override
			protected void afterShowTable() {
				hideProgressBar();
			}

			@Override
			protected void afterOnException() {
				hideProgressBar();
			}
		};
		tableViewLayout.setDrilldownHandler(tableViewDrilldownHandler);

		// we add the visualization inside a RelativeLayout to align it in the center
		RelativeLayout layout = new RelativeLayout(container.getContext());
		layout.addView(tableViewLayout);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.WHITE);
		Utilities.logTime(getClass(), "onCreateView()", start);
		return layout;
	}

	/**
	 * Only views created after this call get the handler, because createView reads this field once
	 * when it builds the layout. Setting it to null leaves header clicks unhandled.
	 */
	public void setTableViewDrilldownHandler(TableViewDrilldownHandler tableViewDrilldownHandler) {
		this.tableViewDrilldownHandler = tableViewDrilldownHandler;
	}

}
