package com.selvavia.ui.fragment;

import android.widget.ListAdapter;

import com.selvavia.loader.ReportsLoader;
import com.selvavia.view.adapter.ReportsAdapter;

import org.apache.tapestry5.json.JSONObject;

/**
 * Fragment containing a view showing list or grid of reports.
 * Individual reports can be clicked to open details views.
 */
public abstract class AbstractReportsFragment extends ViewListFragment<ReportsLoader> {

	protected AbstractReportsFragment() {
		// "report" is the intent extra key under which a clicked row's compact JSON reaches the
		// detail activity.
		super("report");
	}

	@Override
	protected ListAdapter buildAdapter(JSONObject json, ReportsLoader loader) {
		return new ReportsAdapter(json, loader);
	}

}
