/*
 * Shows a dashboard fetched from the backend by its "id" and adds a Save item that stores that
 * dashboard through StorageDashboards, followed by the shared config items and then the parent's
 * own menu items.
 */
package com.selvavia.activity;

import android.app.Activity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selvavia.R;
import com.selvavia.loader.backend.BackendDashboardViewLoaderImpl;
import com.selvavia.loader.storage.StorageDashboards;

import org.apache.tapestry5.json.JSONObject;

public class OnlineDashboardActivity extends DashboardActivity {


	@Override
	protected BackendDashboardViewLoaderImpl createDashboardViewLoader(final Activity activity, final JSONObject dashboard) {
		return new BackendDashboardViewLoaderImpl(dashboard.opt("id").toString());
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuItem saveMenuItem = menu.add(getString(R.string.menu_save));
		// SHOW_AS_ACTION_NEVER keeps Save out of the action bar and in the overflow menu.
		saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		saveMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				// Only the dashboard id is passed; StorageDashboards.store receives this activity
				// as its context.
				StorageDashboards.store(OnlineDashboardActivity.this, dashboard.opt("id").toString());
				return true;
			}
			
			
		});
		buildConfigMenuItems(menu);
		return super.onCreateOptionsMenu(menu);
	}
}
