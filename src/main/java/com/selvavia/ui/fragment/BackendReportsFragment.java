/*
 * Supplies the two hooks of the report list for data from the server: the loader that fetches the
 * reports and the activity that shows one of them online.
 */
package com.selvavia.ui.fragment;

import android.app.Activity;
import android.content.Context;

import com.selvavia.activity.OnlineReportActivity;
import com.selvavia.loader.ReportsLoader;
import com.selvavia.loader.backend.BackendReportsLoaderImpl;

/**
 * Lists the reports of the server; a row opens the report online.
 */
public class BackendReportsFragment extends AbstractReportsFragment {

	@Override
	protected Class<? extends Activity> getDetailActivity() {
		return OnlineReportActivity.class;
	}

	@Override
	protected ReportsLoader createLoader(Context context) {
		return new BackendReportsLoaderImpl();
	}
}
