/*
 * Downloads one dashboard from the backend and saves an offline copy: the thumbnail goes to a
 * private PNG file, and the dashboard JSON plus each accessible chart, text, KPI and table view go
 * into SQLite rows keyed by the dashboard id. run creates one executor shared by the view and
 * image loaders, fetches the thumbnail first, then opens a transaction and loads the dashboard.
 * Its success handler drops the old rows and walks the dashlets, and each view's handler calls one
 * of the store methods, with tables fetched as header and data tiles. Rows commit only if their
 * handlers have run before setTransactionSuccessful is reached, and an exception reaching run's
 * catch rolls all of them back.
 */
package com.selvavia.loader.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import com.selvavia.loader.ChartViewLoader;
import com.selvavia.loader.DashboardViewLoader;
import com.selvavia.loader.ImageLoader;
import com.selvavia.loader.KPIContentViewLoader;
import com.selvavia.loader.TableViewLoader;
import com.selvavia.loader.TextContentViewLoader;
import com.selvavia.loader.backend.BackendDashboardViewLoaderImpl;
import com.selvavia.loader.backend.BackendImageLoaderImpl;
import com.selvavia.loader.obj.FromTo;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ToastingResponseHandler;
import com.selvavia.util.CurrentThreadOperationExecutor;

import java.io.FileOutputStream;
import java.util.Date;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

public class StoreDashboardOperation implements Runnable {

	/**
	 * Serves as the Context for the database and the thumbnail file, and as the activity handed to
	 * every response handler.
	 */
	private final Activity activity;
	/**
	 * Written into DASHBOARD_ID of every row and used in the thumbnail file name.
	 */
	private final String dashboardId;

	public StoreDashboardOperation(Activity activity, String dashboardId) {
		this.activity = activity;
		this.dashboardId = dashboardId;
	}

	/**
	 * Clears every stored row for this dashboard from the seven view tables and then DASHBOARD, so
	 * a reload replaces the copy instead of adding duplicates; the ?1 placeholder binds the single
	 * entry of args.
	 */
	private void deleteDashboard(SQLiteDatabase db) {
		final String[] args = { String.valueOf(dashboardId) };
		for (final String table : new String[] {
				"CHARTVIEW",
				"TEXTVIEW",
				"KPIVIEW",
				"TABLEVIEW",
				"TABLEVIEW_TOP_HEADER",
				"TABLEVIEW_LEFT_HEADER",
				"TABLEVIEW_DATA",
				"DASHBOARD" }) {
			db.delete(table, "DASHBOARD_ID = ?1", args);
		}
	}

	/**
	 * Writes the dashboard's header row: name is read unconditionally, description falls back to
	 * an empty string when absent, SAVED_WHEN takes the current time in milliseconds since the
	 * epoch, and DATA keeps the full response text.
	 */
	private void storeDashboard(SQLiteDatabase db, final String data) {
		ContentValues values = new ContentValues();
		final JSONObject json = new JSONObject(data);
		values.put("DASHBOARD_ID", dashboardId);
		values.put("NAME", json.getString("name"));
		values.put("DESCRIPTION",
				json.has("description") ? json.getString("description") : "");
		values.put("SAVED_WHEN", new Date().getTime());
		values.put("DATA", data);
		insert(db, "DASHBOARD", values);

	}

	/**
	 * storeChart, storeText, storeKPI and storeTable differ only in target table: each stores one
	 * view's raw response text under the dashboard id and view report id.
	 */
	private void storeChart(SQLiteDatabase db, final String view,
			final String data) {
		ContentValues values = new ContentValues();
		values.put("DASHBOARD_ID", dashboardId);
		values.put("VIEW_REPORT_ID", view);
		values.put("DATA", data);
		insert(db, "CHARTVIEW", values);
	}

	private void storeText(SQLiteDatabase db, final String view,
			final String data) {
		ContentValues values = new ContentValues();
		values.put("DASHBOARD_ID", dashboardId);
		values.put("VIEW_REPORT_ID", view);
		values.put("DATA", data);
		insert(db, "TEXTVIEW", values);
	}

	private void storeKPI(SQLiteDatabase db, final String view,
			final String data) {
		ContentValues values = new ContentValues();
		values.put("DASHBOARD_ID", dashboardId);
		values.put("VIEW_REPORT_ID", view);
		values.put("DATA", data);
		insert(db, "KPIVIEW", values);
	}

	private void storeTable(SQLiteDatabase db, final String view,
			final String data) {
		ContentValues values = new ContentValues();
		values.put("DASHBOARD_ID", dashboardId);
		values.put("VIEW_REPORT_ID", view);
		values.put("DATA", data);
		insert(db, "TABLEVIEW", values);
	}

	/**
	 * Top header rows carry a column range, giving one row per column tile of a view.
	 */
	private void storeTableTopHeader(SQLiteDatabase db, final String view,
			final FromTo column, String data) {
		ContentValues values = new ContentValues();
		values.put("DASHBOARD_ID", dashboardId);
		values.put("VIEW_REPORT_ID", view);
		values.put("CFROM", column.from);
		values.put("CTO", column.to);
		values.put("DATA", data);
		insert(db, "TABLEVIEW_TOP_HEADER", values);
	}

	/**
	 * Left header rows carry a row range, giving one row per row tile.
	 */
	private void storeTableLeftHeader(SQLiteDatabase db, final String view,
			final FromTo row, String data) {
		ContentValues values = new ContentValues();
		values.put("DASHBOARD_ID", dashboardId);
		values.put("VIEW_REPORT_ID", view);
		values.put("RFROM", row.from);
		values.put("RTO", row.to);
		values.put("DATA", data);
		insert(db, "TABLEVIEW_LEFT_HEADER", values);
	}

	/**
	 * Data blocks are keyed by both ranges, giving one row per pair of row tile and column tile.
	 */
	private void storeTableData(SQLiteDatabase db, final String view,
			final FromTo row, final FromTo column, String data) {
		ContentValues values = new ContentValues();
		values.put("DASHBOARD_ID", dashboardId);
		values.put("VIEW_REPORT_ID", view);
		values.put("RFROM", row.from);
		values.put("RTO", row.to);
		values.put("CFROM", column.from);
		values.put("CTO", column.to);
		values.put("DATA", data);
		insert(db, "TABLEVIEW_DATA", values);
	}

	/**
	 * Every row this class writes passes through here, and being protected, a subclass can change
	 * how rows are inserted; CONFLICT_NONE adds no conflict clause to the INSERT.
	 */
	protected void insert(SQLiteDatabase db, String table, ContentValues values) {
		db.insertWithOnConflict(table, null, values,
				SQLiteDatabase.CONFLICT_NONE);
	}

	/**
	 * Column tile width; for 45 columns the top header is requested as ranges 0–20, 20–40 and
	 * 40–45.
	 */
	private static int COLUMNS_PER_TILE = 20;
	/**
	 * Row tile height; 250 rows give row ranges 0–100, 100–200 and 200–250.
	 */
	private static int ROWS_PER_TILE = 100;

	@Override
	public void run() {
		final CurrentThreadOperationExecutor operationExecutor = new CurrentThreadOperationExecutor();
		final DashboardViewLoader dashboardViewLoader = new BackendDashboardViewLoaderImpl(
				dashboardId, operationExecutor);
		final SQLiteDatabase db = StorageDashboards.getDB(activity);
		try {

			final ImageLoader thumbnailsLoader = new BackendImageLoaderImpl(
					operationExecutor, BackendImageLoaderImpl.Type.DASHBOARD);

			// The thumbnail is fetched before the transaction opens, so its file write is outside
			// the database rollback.
			thumbnailsLoader.loadImage(dashboardId,
					new ImageLoader.ImageResponse() {
						@Override
						public void onThumbnail(Bitmap image) {
							// A null image opens no file, leaving any earlier thumbnail file as it
							// was.
							if (image != null) {
								try {
									final FileOutputStream fos = activity
											.openFileOutput(
													"dashboard_thumbnail_"
															+ dashboardId
															+ ".png",
													Activity.MODE_PRIVATE);
									// PNG is lossless, so compress ignores the quality of 100.
									image.compress(Bitmap.CompressFormat.PNG,
											100, fos); 
									fos.close();
								} catch (Exception e) {
									// Wrapping the exception hands a file failure to the executor,
									// which only logs it.
									throw new RuntimeException(e);
								}
							}
						}
					});

			// Every row the handlers below insert belongs to this transaction.
			db.beginTransaction();
			dashboardViewLoader
					.loadDashboard(new StorageResponseHandler() {

						@Override
						public void onSuccess(RequestResponse dashboard) {
							// Old rows go first so the fresh copy replaces them; since both steps
							// run inside the transaction, a rollback keeps the previous copy.
							deleteDashboard(db);
							storeDashboard(db, dashboard.getAsString());
							final JSONArray dashletsArray = dashboard
									.getAsJSON().getJSONArray("dashlets");
							// Only dashlets of type viewReport lead to stored views; textContent
							// and unknown types are skipped.
							for (int n = 0; n < dashletsArray.length(); n++) {
								final JSONObject dashlet = dashletsArray
										.getJSONObject(n);
								if (dashlet.has("type")) {
									final String type = dashlet.getString("type");
									if ("viewReport".equals(type)) {
										// A missing canAccessViewReport flag counts as no access,
										// and such dashlets store nothing.
										boolean canAccessViewReport = false;
										if (dashlet.has("canAccessViewReport")
												&& dashlet.getBoolean("canAccessViewReport")) {
											canAccessViewReport = true;
										}
										if (dashlet.has("viewReport")
												&& canAccessViewReport) {
											final JSONObject view = dashlet
													.getJSONObject("viewReport");
											// opt followed by toString accepts either a numeric or
											// a string id.
											final String viewReportId = view
													.opt("id").toString();
											final String viewType;
											if (view.has("type")) {
												viewType = view
														.getString("type");
											} else {
												// An empty type matches none of the branches below,
												// so the view is skipped.
												viewType = "";
											}

											// Each known view type gets its own loader from the
											// dashboard loader, keyed by the view report id.
											if (viewType.equals("chart")) {
												final ChartViewLoader chartViewLoader = dashboardViewLoader
														.chartLoader(viewReportId);
												saveChart(viewReportId,
														chartViewLoader);
											} else if (viewType
													.equals("table")) {
												final TableViewLoader tableViewLoader = dashboardViewLoader
														.tableLoader(viewReportId);
												saveTable(viewReportId,
														tableViewLoader);
											} else if (viewType.equals("text")) {
												final TextContentViewLoader textContentViewLoader = dashboardViewLoader
														.textContentLoader(viewReportId);
												saveText(viewReportId,
														textContentViewLoader);
											} else if (viewType.equals("kpi")) {
												final KPIContentViewLoader kpiContentViewLoader = dashboardViewLoader
														.kpiContentLoader(viewReportId);
												saveKPI(viewReportId,
														kpiContentViewLoader);
											}
										}
									} else if ("textContent".equals(type)) {
										// Nothing to be done
									}
								}
							}
						}

						// saveChart, saveText and saveKPI each request one view and hand the
						// response text to the matching store method.
						protected void saveChart(
								final String viewReportId,
								final ChartViewLoader chartViewLoader) {
							chartViewLoader
									.loadChart(new StorageResponseHandler() {
										@Override
										public void onSuccess(
												RequestResponse storeResponse) {
											storeChart(db, viewReportId,
													storeResponse.getAsString());
										}
									});
						}

						protected void saveText(
								final String viewReportId,
								final TextContentViewLoader textContentViewLoader) {
							textContentViewLoader
									.loadTextContent(new StorageResponseHandler() {
										@Override
										public void onSuccess(
												RequestResponse storeResponse) {
											storeText(db, viewReportId,
													storeResponse.getAsString());
										}
									});
						}

						protected void saveKPI(
								final String viewReportId,
								final KPIContentViewLoader kpiContentViewLoader) {
							kpiContentViewLoader
									.loadKPIContent(new StorageResponseHandler() {
										@Override
										public void onSuccess(
												RequestResponse storeResponse) {
											storeKPI(db, viewReportId,
													storeResponse.getAsString());
										}
									});
						}

						// A table needs several requests: first its properties, whose rowsCount
						// and columnsCount size the tiling, then the header and data tiles.
						protected void saveTable(
								final String viewReportId,
								final TableViewLoader tableViewLoader) {
							tableViewLoader
									.loadTableView(new StorageResponseHandler() {
										@Override
										public void onSuccess(
												RequestResponse tableResponse) {
											// The properties row is stored before any tile is
											// requested.
											storeTable(db, viewReportId,
													tableResponse.getAsString());
											final JSONObject tableProperties = tableResponse
													.getAsJSON();
											final int rows = tableProperties
													.getInt("rowsCount");
											final int columns = tableProperties
													.getInt("columnsCount");

											// With 250 rows and 45 columns this requests 3 top
											// header tiles, 3 left header tiles and 9 data tiles;
											// a zero count skips its header and all data tiles.
											loadTableTopHeader(viewReportId,
													tableViewLoader, columns);
											loadTableLeftHeader(viewReportId,
													tableViewLoader, rows);
											loadTableData(viewReportId,
													tableViewLoader, rows,
													columns);
										}

										protected void loadTableTopHeader(
												final String viewReportId,
												final TableViewLoader tableViewLoader,
												final int columns) {

											// Starting at 0–0 makes the first tile begin at column
											// 0; each pass starts where the last ended and is
											// capped at columns, so only the last tile may be
											// narrower.
											FromTo tile = new FromTo(0, 0);
											while (tile.to < columns) {

												tile = new FromTo(tile.to,
														Math.min(tile.to
																+ COLUMNS_PER_TILE,
																columns));
												// Copied into a final local because tile is
												// reassigned on the next pass and the handler must
												// keep this tile's range.
												final FromTo toLoad = tile;
												tableViewLoader
														.loadTableTopHeader(
																tile,
																new StorageResponseHandler() {
																	@Override
																	public void onSuccess(
																			RequestResponse tileResponse) {
																		storeTableTopHeader(
																				db,
																				viewReportId,
																				toLoad,
																				tileResponse
																						.getAsString());
																	}
																});
											}
										}

										protected void loadTableLeftHeader(
												final String viewReportId,
												final TableViewLoader tableViewLoader,
												final int rows) {

											// Same tiling as the top header, over rows with
											// ROWS_PER_TILE.
											FromTo tile = new FromTo(0, 0);
											while (tile.to < rows) {

												tile = new FromTo(
														tile.to,
														Math.min(
																tile.to
																		+ ROWS_PER_TILE,
																rows));
												// Final copy for the same reason as in the top
												// header loop.
												final FromTo toLoad = tile;

												tableViewLoader
														.loadTableLeftHeader(
																tile,
																new StorageResponseHandler() {
																	@Override
																	public void onSuccess(
																			RequestResponse tileResponse) {
																		storeTableLeftHeader(
																				db,
																				viewReportId,
																				toLoad,
																				tileResponse
																						.getAsString());
																	}
																});
											}
										}

										protected void loadTableData(
												final String viewReportId,
												final TableViewLoader tableViewLoader,
												int rows, int columns) {

											// The outer loop walks row tiles and the column tiling
											// restarts at 0 for each, so the grid is covered one
											// row band at a time.
											FromTo rowTile = new FromTo(0, 0);
											while (rowTile.to < rows) {

												rowTile = new FromTo(
														rowTile.to,
														Math.min(
																rowTile.to
																		+ ROWS_PER_TILE,
																rows));
												FromTo columnTile = new FromTo(
														0, 0);
												while (columnTile.to < columns) {

													columnTile = new FromTo(
															columnTile.to,
															Math.min(
																	columnTile.to
																			+ COLUMNS_PER_TILE,
																	columns));
													// Both ranges are copied into finals because the
													// loop variables are reassigned before a later
													// handler may run.
													final FromTo toLoadRow = rowTile;
													final FromTo toLoadColumn = columnTile;
													tableViewLoader
															.loadTableData(
																	rowTile,
																	columnTile,
																	new StorageResponseHandler() {
																		@Override
																		public void onSuccess(
																				RequestResponse tileResponse) {
																			storeTableData(
																					db,
																					viewReportId,
																					toLoadRow,
																					toLoadColumn,
																					tileResponse
																							.getAsString());
																		}
																	});
												}
											}
										}
									});
						}

					});
			Log.i("StoreDashboardOperation", "Completed");
			// Marks the transaction for commit; endTransaction in the finally block then commits
			// every row the handlers inserted up to here.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// The transaction stays unmarked, so endTransaction rolls back and the previously
			// saved rows remain.
			Log.e("StoreDashboardOperation",
					"Cannot download dashboard: " + dashboardId, e);
		} finally {
			// The transaction is open only if nothing failed before beginTransaction.
			if (db.inTransaction()) {
				db.endTransaction();
			}
			// The loader is shut down whether the download succeeded or not.
			dashboardViewLoader.shutdown();
		}
	}

	/**
	 * Base for every handler here: it gives ToastingResponseHandler this operation's activity, and
	 * the subclasses in this class implement only onSuccess.
	 */
	private abstract class StorageResponseHandler extends ToastingResponseHandler {
		@Override
		protected Activity getActivity() {
			return activity;
		}
	}
}
