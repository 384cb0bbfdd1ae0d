package com.selvavia.ui.fragment;

import android.widget.ListAdapter;

import com.selvavia.loader.DashboardsLoader;
import com.selvavia.view.adapter.DashboardsAdapter;

import org.apache.tapestry5.json.JSONObject;

/**
 * Fragment containing a view showing list or grid of dashboards.
 * Individual dashboards can be clicked to open details views.
 */
public abstract class AbstractDashboardsFragment extends ViewListFragment<DashboardsLoader> {

	protected AbstractDashboardsFragment() {
		// "dashboard" is the intent extra key under which a clicked row's compact JSON reaches the
		// detail activity.
		super("dashboard");
	}

	@Override
	protected ListAdapter buildAdapter(JSONObject json, DashboardsLoader loader) {
		return new DashboardsAdapter(json, loader);
	}
}
