/*
 * Downloads one report with all its views from the backend and saves them in the local SQLite
 * database, plus a PNG thumbnail in the app's private files. run() loads the thumbnail first, then
 * opens a transaction and asks the report loader for the report. Its success handler deletes any
 * earlier rows for this report id, inserts the REPORT row and passes that row's id as STORAGE_ID
 * to every view row. Tables are fetched further in tiles of at most 20 columns by 100 rows. All
 * the deletes and inserts share the one database handle and transaction, which is marked
 * successful only when loadReport returns without throwing.
 */
package com.selvavia.loader.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import com.selvavia.loader.ChartViewLoader;
import com.selvavia.loader.ImageLoader;
import com.selvavia.loader.KPIContentViewLoader;
import com.selvavia.loader.ReportLoader;
import com.selvavia.loader.TableViewLoader;
import com.selvavia.loader.TextContentViewLoader;
import com.selvavia.loader.backend.BackendImageLoaderImpl;
import com.selvavia.loader.backend.BackendReportViewLoaderImpl;
import com.selvavia.loader.obj.FromTo;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ToastingResponseHandler;
import com.selvavia.util.CurrentThreadOperationExecutor;

import java.io.FileOutputStream;
import java.util.Date;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Each instance handles the single report id given to its constructor, and the work happens in
 * run().
 */
public class StoreReportOperation implements Runnable {

	private final Activity activity;
	private final String reportId;

	/**
	 * Width of a column tile; for example, 45 columns give the tiles 0–20, 20–40 and 40–45.
	 */
	private static int COLUMNS_PER_TILE = 20;
	/**
	 * Height of a row tile; for example, 250 rows give the tiles 0–100, 100–200 and 200–250.
	 */
	private static int ROWS_PER_TILE = 100;

	public StoreReportOperation(Activity activity, String reportId) {
		this.activity = activity;
		this.reportId = reportId;
	}

	/**
	 * Removes the view and tile rows first and the REPORT row last, all matched on REPORT_ID; the
	 * ?1 placeholder binds the single argument.
	 */
	private void deleteReport(SQLiteDatabase db) {
		String where = "REPORT_ID = ?1";
		String[] args = new String[] { String.valueOf(reportId) };

		db.delete("CHARTVIEW", where, args);
		db.delete("TEXTVIEW", where, args);
		db.delete("KPIVIEW", where, args);
		db.delete("TABLEVIEW", where, args);
		db.delete("TABLEVIEW_TOP_HEADER", where, args);
		db.delete("TABLEVIEW_LEFT_HEADER", where, args);
		db.delete("TABLEVIEW_DATA", where, args);

		db.delete("REPORT", where, args);
	}

	/**
	 * Keeps the raw JSON in DATA and pulls out name and description, using an empty description
	 * when the key is absent; SAVED_WHEN is the current time in epoch milliseconds. Returns the
	 * new row id, or -1 if the insert fails.
	 */
	private long storeReport(SQLiteDatabase db, String data) {
		ContentValues values = new ContentValues();
		JSONObject json = new JSONObject(data);
		values.put("DATA", data);

		values.put("REPORT_ID", reportId);
		values.put("NAME", json.getString("name"));
		values.put("DESCRIPTION",
				json.has("description") ? json.getString("description") : "");

        values.put("SAVED_WHEN", new Date().getTime());

		return insert(db, "REPORT", values);
	}

	/**
	 * Each chart row carries the report id, the view's backend id and the REPORT row id, with the
	 * view JSON as DATA.
	 */
	private void storeChart(SQLiteDatabase db, String viewReportId,
			int storageId, String data) {
		ContentValues values = new ContentValues();
		values.put("REPORT_ID",
				reportId);
		values.put("VIEW_REPORT_ID",
				viewReportId);
		values.put("STORAGE_ID",
				storageId);

		values.put("DATA", data);
		insert(db, "CHARTVIEW", values);
	}

	/**
	 * Same row layout as storeChart, written to TEXTVIEW.
	 */
	private void storeText(SQLiteDatabase db, String viewReportId,
			int storageId, String data) {
		ContentValues values = new ContentValues();
		values.put("REPORT_ID",
				reportId);
		values.put("VIEW_REPORT_ID",
				viewReportId);
		values.put("STORAGE_ID",
				storageId);
		values.put("DATA", data);
		insert(db, "TEXTVIEW", values);
	}

	/**
	 * Same row layout as storeChart, written to KPIVIEW.
	 */
	private void storeKPI(SQLiteDatabase db, String viewReportId,
			int storageId, String data) {
		ContentValues values = new ContentValues();
		values.put("REPORT_ID",
				reportId);
		values.put("VIEW_REPORT_ID",
				viewReportId);
		values.put("STORAGE_ID",
				storageId);
		values.put("DATA", data);
		insert(db, "KPIVIEW", values);
	}

	/**
	 * Stores the table metadata; its header and data tiles go into separate tables keyed the same
	 * way.
	 */
	private void storeTable(SQLiteDatabase db, String viewReportId,
			int storageId, String data) {
		ContentValues values = new ContentValues();
		values.put("REPORT_ID",
				reportId);
		values.put("VIEW_REPORT_ID",
				viewReportId);
		values.put("STORAGE_ID",
				storageId);

		values.put("DATA", data);
		insert(db, "TABLEVIEW", values);
	}

	/**
	 * One row per column tile, with CFROM and CTO recording the half-open column range it covers.
	 */
	private void storeTableTopHeader(SQLiteDatabase db, String viewReportId,
			int storageId, FromTo columnsToLoad, String data) {
		ContentValues values = new ContentValues();
		values.put("REPORT_ID",
				reportId);
		values.put(
				"VIEW_REPORT_ID",
				viewReportId);
		values.put("STORAGE_ID",
				storageId);

		values.put("CFROM",
				columnsToLoad.from);
		values.put("CTO",
				columnsToLoad.to);

		values.put("DATA",
				data);
		insert(db, "TABLEVIEW_TOP_HEADER", values);
	}

	/**
	 * One row per row tile, with RFROM and RTO recording the half-open row range it covers.
	 */
	private void storeTableLeftHeader(SQLiteDatabase db, String viewReportId,
			int storageId, FromTo rowsToLoad, String data) {
		ContentValues values = new ContentValues();
		values.put("REPORT_ID",
				reportId);
		values.put(
				"VIEW_REPORT_ID",
				viewReportId);
		values.put("STORAGE_ID",
				storageId);

		values.put("RFROM",
				rowsToLoad.from);
		values.put("RTO",
				rowsToLoad.to);

		values.put("DATA",
				data);
		insert(db, "TABLEVIEW_LEFT_HEADER", values);
	}

	/**
	 * One row per row-tile by column-tile pair, so both ranges are stored to locate the block.
	 */
	private void storeTableData(SQLiteDatabase db, String viewReportId,
			int storageId, FromTo rowsToLoad, FromTo columnsToLoad, String data) {
		ContentValues values = new ContentValues();
		values.put("REPORT_ID",
				reportId);
		values.put("VIEW_REPORT_ID",
				viewReportId);
		values.put("STORAGE_ID",
				storageId);

		values.put("RFROM",
				rowsToLoad.from);
		values.put("RTO",
				rowsToLoad.to);
		values.put("CFROM",
				columnsToLoad.from);
		values.put("CTO",
				columnsToLoad.to);

		values.put("DATA", data);
		insert(db, "TABLEVIEW_DATA", values);
	}

	/**
	 * CONFLICT_NONE applies no special conflict strategy; the method returns the new row id or -1
	 * on error.
	 */
	protected long insert(SQLiteDatabase db, String tableName,
			ContentValues values) {
		return db.insertWithOnConflict(tableName, null, values,
				SQLiteDatabase.CONFLICT_NONE);
	}

	@Override
	public void run() {
		// The report loader and the thumbnail loader share this executor.
		CurrentThreadOperationExecutor operationExecutor = new CurrentThreadOperationExecutor();
		final ReportLoader reportLoader = new BackendReportViewLoaderImpl(reportId,
				null, operationExecutor);

		final SQLiteDatabase db = StorageReports.getDB(activity);

		try {
			ImageLoader thumbnailLoader = new BackendImageLoaderImpl(operationExecutor,
					BackendImageLoaderImpl.Type.REPORT);
			// The thumbnail is fetched before the transaction begins and is not part of it; a null
			// bitmap writes no file.
			thumbnailLoader
					.loadImage(
							reportId,
							new ImageLoader.ImageResponse() {
								@Override
								public void onThumbnail(Bitmap bitmap) {
									if (bitmap != null) {
										try {
											// The file is named report_thumbnail_<reportId>.png in
											// app-private storage, and it is replaced on each run.
											FileOutputStream out = activity
													.openFileOutput(
															"report_thumbnail_"
																	+ reportId
																	+ ".png",
															Context.MODE_PRIVATE);
											// PNG is lossless, so the quality value 100 has no
											// effect; any I/O error is rethrown unchecked.
											bitmap.compress(
													Bitmap.CompressFormat.PNG,
													100, out);
											out.close();
										} catch (Exception e) {
											throw new RuntimeException(e);
										}

									}
								}
							});

			// The deletes and inserts made by the handlers below all fall inside this transaction.
			db.beginTransaction();

			reportLoader.loadReport(new StorageResponseHandler() {
				@Override
				public void onSuccess(RequestResponse response) {
					// Old rows are cleared only after the new report has arrived, so a failed
					// download leaves nothing deleted.
					deleteReport(db);

					// The row id is narrowed to int to serve as STORAGE_ID for every view of this
					// report.
					int reportStorageId = (int) storeReport(db,
							response.getAsString());

					JSONArray views = response.getAsJSON().getJSONArray("views");
					for (int i = 0; i < views.length(); i++) {
						JSONObject view = views.getJSONObject(i);
						// The id may be a JSON number or string; toString gives the text stored as
						// VIEW_REPORT_ID.
						String viewId = view.opt("id").toString();
						// A view with no type, or with a type other than the four below, is
						// skipped.
						String type = view.has("type") ? view
								.getString("type") : "";
						if (type.equals("chart"))
							saveChart(viewId, reportStorageId,
									reportLoader.chartLoader(viewId));
						else if (type.equals("table"))
							saveTable(viewId, reportStorageId,
									reportLoader.tableLoader(viewId));
						else if (type.equals("text"))
							saveText(viewId, reportStorageId,
									reportLoader.textContentLoader(viewId));
						else if (type.equals("kpi"))
							saveKPI(viewId, reportStorageId,
									reportLoader.kpiContentLoader(viewId));
					}
				}

				protected void saveChart(final String viewId,
						final int storageId, final ChartViewLoader loader) {
					loader.loadChart(new StorageResponseHandler() {
						@Override
						public void onSuccess(RequestResponse response) {
							storeChart(db, viewId, storageId,
									response.getAsString());
						}
					});
				}

				protected void saveText(final String viewId,
						final int storageId,
						final TextContentViewLoader loader) {
					loader.loadTextContent(new StorageResponseHandler() {
						@Override
						public void onSuccess(RequestResponse response) {
							storeText(db, viewId, storageId,
									response.getAsString());
						}
					});
				}

				protected void saveKPI(final String viewId,
						final int storageId,
						final KPIContentViewLoader loader) {
					loader.loadKPIContent(new StorageResponseHandler() {
						@Override
						public void onSuccess(RequestResponse response) {
							storeKPI(db, viewId, storageId,
									response.getAsString());
						}
					});
				}

				protected void saveTable(final String viewReportId,
						final int storageId, final TableViewLoader loader) {
					loader.loadTableView(new StorageResponseHandler() {
						@Override
						public void onSuccess(RequestResponse response) {
							// The table metadata is stored first, and its rowsCount and
							// columnsCount then decide how many tile requests are made.
							storeTable(db, viewReportId, storageId,
									response.getAsString());

							JSONObject tableView = response.getAsJSON();
							int rowsCount = tableView.getInt("rowsCount");
							int columnsCount = tableView.getInt("columnsCount");

							loadTableTopHeader(viewReportId, storageId, loader,
									columnsCount);
							loadTableLeftHeader(viewReportId, storageId,
									loader, rowsCount);
							loadTableData(viewReportId, storageId, loader,
									rowsCount, columnsCount);
						}
					});
				}

				protected void loadTableTopHeader(final String viewReportId,
						final int storageId, TableViewLoader loader, int columnsCount) {
					// Starts from the empty range 0–0 so the first tile begins at 0; each pass
					// starts where the last one ended. With zero columns the loop never runs.
					FromTo columns = new FromTo(0, 0);
					while (columns.to < columnsCount) {
						columns = new FromTo(columns.to,
								Math.min(columns.to + COLUMNS_PER_TILE,
										columnsCount));
						// the handler needs its own copy of the current tile
						final FromTo columnsToLoad = columns;
						loader.loadTableTopHeader(columnsToLoad,
								new StorageResponseHandler() {
									@Override
									public void onSuccess(
											RequestResponse response) {
										storeTableTopHeader(db, viewReportId,
												storageId, columnsToLoad,
												response.getAsString());
									}
								});
					}
				}

				protected void loadTableLeftHeader(final String viewReportId,
						final int storageId, TableViewLoader loader, int rowsCount) {
					// Same tiling as the top header, by ROWS_PER_TILE; 250 rows make three
					// requests.
					FromTo rows = new FromTo(0, 0);
					while (rows.to < rowsCount) {
						rows = new FromTo(rows.to, Math.min(
								rows.to + ROWS_PER_TILE, rowsCount));
						final FromTo rowsToLoad = rows;
						loader.loadTableLeftHeader(rowsToLoad,
								new StorageResponseHandler() {
									@Override
									public void onSuccess(
											RequestResponse response) {
										storeTableLeftHeader(db, viewReportId,
												storageId, rowsToLoad,
												response.getAsString());
									}
								});
					}
				}

				protected void loadTableData(final String viewReportId,
						final int storageId, TableViewLoader loader, int rowsCount,
						int columnsCount) {
					// Every row tile is paired with every column tile, for example 250 rows by 45
					// columns give 3 × 3 = 9 data requests.
					FromTo rows = new FromTo(0, 0);
					while (rows.to < rowsCount) {
						rows = new FromTo(rows.to, Math.min(
								rows.to + ROWS_PER_TILE, rowsCount));

						// The column range is reset for each row tile so that each row band covers
						// all the columns again.
						FromTo columns = new FromTo(0, 0);
						while (columns.to < columnsCount) {
							columns = new FromTo(columns.to,
									Math.min(columns.to
											+ COLUMNS_PER_TILE, columnsCount));
							final FromTo columnsToLoad = columns;
							// Copies the current row tile into a final local so the handler can
							// capture it.
							final FromTo rowsToLoad = rows;

							loader.loadTableData(rowsToLoad, columnsToLoad,
									new StorageResponseHandler() {
										@Override
										public void onSuccess(
												RequestResponse response) {
											storeTableData(db, viewReportId,
													storageId, rowsToLoad,
													columnsToLoad,
													response.getAsString());

										}
									});
						}

					}
				}
			});

			// Reached only if loadReport returned without throwing.
			Log.i("StoreReportOperation", "Completed");
			// Without this call, endTransaction in the finally block rolls back every delete and
			// insert above.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// The failure is logged but not rethrown, so callers of run() get no signal of it.
			Log.e("StoreReportOperation", "Cannot download report: " + reportId,
					e);
		} finally {
			// Runs whether or not the download succeeded, so the transaction, when begun, is always
			// closed and the loader always shut down.
			if (db.inTransaction()) {
				db.endTransaction();
			}

			reportLoader.shutdown();
		}

	}

	/**
	 * Gives ToastingResponseHandler the activity it asks for, leaving each subclass to implement
	 * only onSuccess.
	 */
	private abstract class StorageResponseHandler extends
			ToastingResponseHandler {
		@Override
		protected Activity getActivity() {
			return activity;
		}
	}
}
