/*
 * Supplies the two hooks of the dashboard list for data from the server: the loader that fetches
 * the dashboards and the activity that shows one of them online.
 */
package com.selvavia.ui.fragment;

import android.app.Activity;
import android.content.Context;

import com.selvavia.activity.OnlineDashboardActivity;
import com.selvavia.loader.DashboardsLoader;
import com.selvavia.loader.backend.BackendDashboardsLoaderImpl;

/**
 * Lists the dashboards of the server; a row opens the dashboard online.
 */
public class BackendDashboardsFragment extends AbstractDashboardsFragment {

	@Override
	protected Class<? extends Activity> getDetailActivity() {
		return OnlineDashboardActivity.class;
	}

	@Override
	protected DashboardsLoader createLoader(Context context) {
		return new BackendDashboardsLoaderImpl();
	}
}
