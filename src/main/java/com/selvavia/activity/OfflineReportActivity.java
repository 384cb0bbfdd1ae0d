/*
 * Shows a stored report: the loader is a StorageReportViewLoader keyed by the report's "storageId"
 * rather than its "id", and the menu adds the shared config items.
 */
package com.selvavia.activity;

import android.app.Activity;

import com.actionbarsherlock.view.Menu;
import com.selvavia.loader.ReportLoader;
import com.selvavia.loader.storage.StorageReportViewLoader;

import org.apache.tapestry5.json.JSONObject;

public class OfflineReportActivity extends ReportActivity {

	@Override
	protected ReportLoader createReportLoader(final Activity activity, final JSONObject report) {
		return new StorageReportViewLoader(activity, report.opt("storageId").toString());
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returns true regardless of the parent result, so the menu is always shown.
		buildConfigMenuItems(menu);
		return true;
	}
}
