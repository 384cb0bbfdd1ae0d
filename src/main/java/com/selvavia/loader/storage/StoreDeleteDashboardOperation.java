/*
 * Removes a stored dashboard by deleting every row carrying its DASHBOARD_ID from the seven view
 * tables and DASHBOARD, all in one transaction; if a delete throws, the error is logged and the
 * transaction rolls back, so either every row goes or none does.
 */
package com.selvavia.loader.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class StoreDeleteDashboardOperation implements Runnable {
	private final Context context;
	private final String dashboardId;

	public StoreDeleteDashboardOperation(Context context, String dashboardId) {
		this.context = context;
		this.dashboardId = dashboardId;

	}

	/**
	 * Same table list as the download operation's delete; the ?1 placeholder binds dashboardId.
	 */
	private void deleteDashboard(SQLiteDatabase db) {
		for (final String table : new String[] {
				"CHARTVIEW",
				"TEXTVIEW",
				"KPIVIEW",
				"TABLEVIEW",
				"TABLEVIEW_TOP_HEADER",
				"TABLEVIEW_LEFT_HEADER",
				"TABLEVIEW_DATA",
				"DASHBOARD" }) {
			db.delete(table, "DASHBOARD_ID = ?1", new String[] { dashboardId });
		}
	}

	@Override
	public void run() {

		final SQLiteDatabase db = StorageDashboards.getDB(context);
		try {
			db.beginTransaction();
			deleteDashboard(db);
			Log.i("StoreDeleteDashboardOperation", "Completed");
			// Reached only after every delete succeeded; otherwise endTransaction rolls back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("StoreDeleteDashboardOperation",
					"Cannot delete dashboard: " + dashboardId, e);
		} finally {
			db.endTransaction();
		}
	}
}
