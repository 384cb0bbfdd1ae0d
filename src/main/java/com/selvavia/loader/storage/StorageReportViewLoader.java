/*
 * Serves a stored report and its table, chart, text and KPI views from the local SQLite database.
 * Each load method submits a FailableOperation to the executor shared with StorageReports. Its
 * execute method reads the DATA column of the first row matching the storage ID and, for views,
 * the view ID and any row or column range. onResult wraps that string in a RequestResponse for the
 * caller's handler, and onException forwards failures to it. Drill, undo/redo and history calls do
 * nothing, and the filter and comment loaders are null.
 */
package com.selvavia.loader.storage;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvavia.loader.ChartViewLoader;
import com.selvavia.loader.KPIContentViewLoader;
import com.selvavia.loader.ReportCommentsLoader;
import com.selvavia.loader.ReportFilterLoader;
import com.selvavia.loader.ReportLoader;
import com.selvavia.loader.TableViewLoader;
import com.selvavia.loader.TextContentViewLoader;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.FromTo;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.util.OperationExecutor;
import com.selvavia.util.OperationExecutor.FailableOperation;

import java.util.Map;

/**
 * Implementation of {@link ReportLoader} that loads a downloaded report.
 */
public class StorageReportViewLoader implements ReportLoader {

	/**
	 * Storage ID of the report, bound as the STORAGE_ID argument in every query this loader and
	 * its view loaders run.
	 */
	private final String id;
	private final Activity activity;
	/**
	 * Taken from StorageReports, which builds it over a single-thread executor, so these reads
	 * share one worker with stores and deletes.
	 */
	private final OperationExecutor executor;

	/**
	 * Creates a new loader that returns data for a stored report.
	 * 
	 * @param activity invoking activity
	 * @param id storage ID of the report
	 */
	public StorageReportViewLoader(Activity activity, String id) {
		this.activity = activity;
		this.id = id;
		// The executor is shared and not owned here, which is why shutdown leaves it running.
		this.executor = StorageReports.getExecutor();
	}

	@Override
	public void loadReport(final FailableResponseHandler responseHandler) {
		executor.submit(new FailableOperation<String>() {

			@Override
			public String execute() {
				SQLiteDatabase database = getDB();
				// The storage ID is passed as a bound selection argument, so it is matched as a
				// value and never spliced into the SQL text.
				Cursor cursor = database.query("REPORT", new String[] { "DATA" },
						"STORAGE_ID = ?", new String[] { id }, null, null, null);
				try {
					// The result of moveToFirst is not checked. With no matching row, getString(0)
					// throws on the unpositioned cursor; with several rows, only the first is
					// read.
					cursor.moveToFirst();
					return cursor.getString(0);
				} finally {
					// Runs even when getString throws, so the cursor is released on both the
					// success and the failure path.
					cursor.close();
				}
			}

			@Override
			public void onResult(String result) {
				// The stored string is passed on unparsed; the handler receives exactly what was
				// saved in DATA.
				responseHandler.onSuccess(new RequestResponse(result));
			}

			@Override
			public void onException(Exception exception) {
				responseHandler.onException(exception);
			}
		});
	}

	/**
	 * The returned loader captures both this report's storage ID and tableId, so each of its
	 * queries is scoped to one table view of one stored report.
	 */
	@Override
	public TableViewLoader tableLoader(final String tableId) {
		return new TableViewLoader() {

			@Override
			public String getTableId() {
				return tableId;
			}

			@Override
			public void loadTableView(final FailableResponseHandler responseHandler) {
				executor.submit(new FailableOperation<String>() {

					@Override
					public String execute() {
						SQLiteDatabase database = getDB();
						// Table metadata is keyed by storage ID and VIEW_REPORT_ID, where the
						// table ID is used as the view ID.
						Cursor cursor = database.query("TABLEVIEW", new String[] { "DATA" },
								"STORAGE_ID = ? AND VIEW_REPORT_ID = ?", new String[] { id, tableId },
								null, null, null);
						try {
							cursor.moveToFirst();
							return cursor.getString(0);
						} finally {
							cursor.close();
						}
					}

					@Override
					public void onResult(String result) {
						responseHandler.onSuccess(new RequestResponse(result));
					}

					@Override
					public void onException(Exception exception) {
						responseHandler.onException(exception);
					}
				});
			}

			@Override
			public void loadTableTopHeader(final FromTo columns, final FailableResponseHandler responseHandler) {
				executor.submit(new FailableOperation<String>() {

					@Override
					public String execute() {
						SQLiteDatabase database = getDB();
						// A header block is found only when its stored CFROM and CTO equal the
						// requested bounds. For example, columns 0..19 bind "0" and "19". A
						// request for 0..9 then finds no row even if the 0..19 block is stored,
						// and getString throws.
						Cursor cursor = database.query(
								"TABLEVIEW_TOP_HEADER",
								new String[] { "DATA" },
								"STORAGE_ID = ? AND VIEW_REPORT_ID = ? AND CFROM = ? AND CTO = ?",
								new String[] { id, tableId, String.valueOf(columns.from),
										String.valueOf(columns.to) }, null, null, null);
						try {
							cursor.moveToFirst();
							return cursor.getString(0);
						} finally {
							cursor.close();
						}
					}

					@Override
					public void onResult(String result) {
						responseHandler.onSuccess(new RequestResponse(result));
					}

					@Override
					public void onException(Exception exception) {
						responseHandler.onException(exception);
					}
				});
			}

			@Override
			public void loadTableLeftHeader(final FromTo rows, final FailableResponseHandler responseHandler) {
				executor.submit(new FailableOperation<String>() {

					@Override
					public String execute() {
						SQLiteDatabase database = getDB();
						// Same exact-range lookup as the top header, but on row bounds stored in
						// RFROM and RTO.
						Cursor cursor = database.query(
								"TABLEVIEW_LEFT_HEADER",
								new String[] { "DATA" },
								"STORAGE_ID = ? AND VIEW_REPORT_ID = ? AND RFROM = ? AND RTO = ?",
								new String[] { id, tableId, String.valueOf(rows.from),
										String.valueOf(rows.to) }, null, null, null);
						try {
							cursor.moveToFirst();
							return cursor.getString(0);
						} finally {
							cursor.close();
						}
					}

					@Override
					public void onResult(String result) {
						responseHandler.onSuccess(new RequestResponse(result));
					}

					@Override
					public void onException(Exception exception) {
						responseHandler.onException(exception);
					}
				});

			}

			@Override
			public void loadTableData(final FromTo rows, final FromTo columns,
					final FailableResponseHandler responseHandler) {
				executor.submit(new FailableOperation<String>() {

					@Override
					public String execute() {
						SQLiteDatabase database = getDB();
						// A data block is identified by both ranges. The six bound values follow
						// the placeholder order: storage ID, table ID, row from, row to, column
						// from, column to.
						Cursor cursor = database
								.query("TABLEVIEW_DATA",
										new String[] { "DATA" },
										"STORAGE_ID = ? AND VIEW_REPORT_ID = ? AND RFROM = ? AND RTO = ? AND CFROM = ? AND CTO = ?",
										new String[] { id, tableId, String.valueOf(rows.from),
												String.valueOf(rows.to), String.valueOf(columns.from),
												String.valueOf(columns.to) }, null, null, null);
						try {
							cursor.moveToFirst();
							return cursor.getString(0);
						} finally {
							cursor.close();
						}
					}

					@Override
					public void onResult(String result) {
						responseHandler.onSuccess(new RequestResponse(result));
					}

					@Override
					public void onException(Exception exception) {
						responseHandler.onException(exception);
					}
				});

			}

			// These interactive operations need a live server session. Here they return without
			// calling responseHandler, so a caller waiting on it gets no callback.
			@Override
			public void drilldown(Map<String, String> attributes, FailableResponseHandler responseHandler) {
				// noop
			}

			@Override
			public void drillup(Map<String, String> attributes, FailableResponseHandler responseHandler) {
				// noop
			}

			@Override
			public void drilldownSelect(Map<String, String> attributes, FailableResponseHandler responseHandler) {
				// noop
			}

			@Override
			public void drilldownAttributes(Map<String, String> attributes, FailableResponseHandler responseHandler) {
				// noop
			}

			// Undo/redo has no stored history to act on and likewise never answers the handler.
			@Override
			public void doUndoRedo(boolean isUndo, FailableResponseHandler responseHandler) {
				// noop
			}

			@Override
			public void removeHistory(FailableResponseHandler responseHandler) {
				// noop
			}
		};
	}

	@Override
	public ChartViewLoader chartLoader(final String chartId) {
		return new ChartViewLoader() {

			@Override
			public void loadChart(final FailableResponseHandler responseHandler) {
				executor.submit(new FailableOperation<String>() {

					@Override
					public String execute() {
						SQLiteDatabase database = getDB();
						// Chart data is keyed like the table view: storage ID plus the chart ID as
						// VIEW_REPORT_ID.
						Cursor cursor = database.query("CHARTVIEW", new String[] { "DATA" },
								"STORAGE_ID = ? AND VIEW_REPORT_ID = ?", new String[] { id, chartId },
								null, null, null);
						try {
							cursor.moveToFirst();
							return cursor.getString(0);
						} finally {
							cursor.close();
						}
					}

					@Override
					public void onResult(String result) {
						responseHandler.onSuccess(new RequestResponse(result));
					}

					@Override
					public void onException(Exception exception) {
						responseHandler.onException(exception);
					}
				});
			}

			// As with tables, drill and history actions on a stored chart are ignored and the
			// handler is never called.
			@Override
			public void drilldownSelect(Map<String, String> attributes, FailableResponseHandler responseHandler) {
				// noop
			}

			@Override
			public void drilldownAttributes(Map<String, String> attributes, FailableResponseHandler responseHandler) {
				// noop
			}

			@Override
			public void doUndoRedo(boolean isUndo, FailableResponseHandler responseHandler) {
				// noop
			}

			@Override
			public void removeHistory(FailableResponseHandler responseHandler) {
				// noop
			}
		};
	}

	@Override
	public TextContentViewLoader textContentLoader(final String textContentId) {
		return new TextContentViewLoader() {

			@Override
			public void loadTextContent(final FailableResponseHandler responseHandler) {
				executor.submit(new FailableOperation<String>() {

					@Override
					public String execute() {
						SQLiteDatabase database = getDB();
						// Text content is read from TEXTVIEW with the text content ID as
						// VIEW_REPORT_ID.
						Cursor cursor = database.query("TEXTVIEW", new String[] { "DATA" },
								"STORAGE_ID = ? AND VIEW_REPORT_ID = ?", new String[] { id, textContentId },
								null, null, null);
						try {
							cursor.moveToFirst();
							return cursor.getString(0);
						} finally {
							cursor.close();
						}
					}

					@Override
					public void onResult(String result) {
						responseHandler.onSuccess(new RequestResponse(result));
					}

					@Override
					public void onException(Exception exception) {
						responseHandler.onException(exception);
					}
				});
			}
		};
	}

	@Override
	public KPIContentViewLoader kpiContentLoader(final String kpiContentId) {
		return new KPIContentViewLoader() {

			@Override
			public void loadKPIContent(final FailableResponseHandler responseHandler) {
				executor.submit(new FailableOperation<String>() {

					@Override
					public String execute() {
						SQLiteDatabase database = getDB();
						// KPI content is read from KPIVIEW with the KPI ID as VIEW_REPORT_ID.
						Cursor cursor = database.query("KPIVIEW", new String[] { "DATA" },
								"STORAGE_ID = ? AND VIEW_REPORT_ID = ?", new String[] { id, kpiContentId },
								null, null, null);
						try {
							cursor.moveToFirst();
							return cursor.getString(0);
						} finally {
							cursor.close();
						}
					}

					@Override
					public void onResult(String result) {
						responseHandler.onSuccess(new RequestResponse(result));
					}

					@Override
					public void onException(Exception exception) {
						responseHandler.onException(exception);
					}
				});
			}
		};
	}

	@Override
	public ReportFilterLoader reportFilterLoader() {
		// Stored reports offer no filter or comment loader; callers must handle a null return from
		// both methods.
		return null;
	}

	@Override
	public ReportCommentsLoader reportCommentsLoader() {
		return null;
	}

	/**
	 * Nothing to release: the executor and database belong to StorageReports.
	 */
	@Override
	public void shutdown() {
		// noop
	}

	/**
	 * Every query above obtains its database here. StorageReports.getDB creates and initialises
	 * the shared database on first use.
	 */
	protected SQLiteDatabase getDB() {
		return StorageReports.getDB(activity);
	}
}
