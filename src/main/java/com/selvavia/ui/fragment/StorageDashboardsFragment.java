/*
 * Lists the dashboards saved on the device through a loader built on the given context, and adds a
 * delete entry to each row's context menu. Choosing it deletes the stored dashboard by the row's
 * id and reloads the list once the deletion reports back.
 */
package com.selvavia.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.selvavia.R;
import com.selvavia.activity.OfflineDashboardActivity;
import com.selvavia.loader.DashboardsLoader;
import com.selvavia.loader.storage.StorageDashboards;
import com.selvavia.loader.storage.StorageDashboardsLoaders;

/**
 * Lists the dashboards stored on the device; a row opens the stored copy, a long press offers to
 * delete it.
 */
public class StorageDashboardsFragment extends AbstractDashboardsFragment {

	@Override
	protected Class<? extends Activity> getDetailActivity() {
		return OfflineDashboardActivity.class;
	}

	@Override
	protected DashboardsLoader createLoader(Context context) {
		return new StorageDashboardsLoaders(context);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The delete item is added without an id of its own, so onContextItemSelected treats any
		// item that reaches it for a row with an id as delete.
		menu.add(R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String id = getAssociatedId(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView);
		// Context menu selections are offered to every fragment, so a fragment that is not
		// resumed, or a row without an id, passes the item on instead of deleting.
		if (!isResumed() || id == null) {
			return super.onContextItemSelected(item);
		}
		StorageDashboards.delete(getActivity(), id, new Runnable() {
			@Override
			public void run() {
				// Reloading inside the callback waits for the deletion to finish, so the removed
				// row is gone from the new list.
				load();
			}
		});
		return true;
	}
}
