/*
 * Shows a dashboard read from local storage: the loader is a StorageDashboardLoader keyed by the
 * dashboard's "id", and the menu adds the shared config items after the parent's.
 */
package com.selvavia.activity;

import android.app.Activity;

import com.actionbarsherlock.view.Menu;
import com.selvavia.loader.DashboardViewLoader;
import com.selvavia.loader.storage.StorageDashboardLoader;

import org.apache.tapestry5.json.JSONObject;

public class OfflineDashboardActivity extends DashboardActivity {


	@Override
	protected DashboardViewLoader createDashboardViewLoader(final Activity activity, final JSONObject dashboard) {
		return new StorageDashboardLoader(activity, dashboard.opt("id").toString());
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returns true whatever super returns, so the menu is always displayed.
		buildConfigMenuItems(menu);
		return true;
	}

}
