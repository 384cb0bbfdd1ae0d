/*
 * Removes a stored report by deleting rows matching its REPORT_ID from the seven view tables and
 * REPORT in the database from StorageReports, inside one transaction that rolls back if any delete
 * throws, with the error only logged.
 */
package com.selvavia.loader.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class StoreDeleteReportOperation implements Runnable {
	protected final Context context;
	/**
	 * Protected, so subclasses can read the context and id.
	 */
	protected final String reportId;

	public StoreDeleteReportOperation(Context context, String reportId) {
		this.context = context;
		this.reportId = reportId;

	}

	/**
	 * The view tables are cleared first and REPORT last.
	 */
	private void deleteReport(SQLiteDatabase db) {
		for (final String table : new String[] {
				"CHARTVIEW",
				"TEXTVIEW",
				"KPIVIEW",
				"TABLEVIEW",
				"TABLEVIEW_TOP_HEADER",
				"TABLEVIEW_LEFT_HEADER",
				"TABLEVIEW_DATA",
				"REPORT" }) {
			db.delete(table, "REPORT_ID = ?1", new String[] { reportId });
		}
	}

	@Override
	public void run() {

		final SQLiteDatabase db = StorageReports.getDB(context);
		try {
			db.beginTransaction();
			deleteReport(db);
			Log.i("StoreDeleteReportOperation", "Completed");
			// Reached only after all deletes; a caught exception skips it, so endTransaction rolls
			// back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("StoreDeleteReportOperation",
					"Cannot delete report: " + reportId, e);
		} finally {
			db.endTransaction();
		}
	}
}
