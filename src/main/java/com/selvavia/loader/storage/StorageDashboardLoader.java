/*
 * Serves one stored dashboard and its table, chart, text and KPI views from the local SQLite
 * database. Each load submits an operation to the shared storage executor. Its execute reads the
 * single DATA column of the row matching the dashboard id, plus the view's report id and row or
 * column ranges where given. onResult hands that text to the caller's handler as a
 * RequestResponse, and onException forwards failures. The view loaders are anonymous classes made
 * on each call, sharing this loader's id, activity and executor.
 */
package com.selvavia.loader.storage;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvavia.loader.ChartViewLoader;
import com.selvavia.loader.DashboardViewLoader;
import com.selvavia.loader.KPIContentViewLoader;
import com.selvavia.loader.TableViewLoader;
import com.selvavia.loader.TextContentViewLoader;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.FromTo;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.util.OperationExecutor;

import java.util.Map;

public class StorageDashboardLoader implements DashboardViewLoader {

	/**
	 * Used only as the Context for opening the database through StorageDashboards.
	 */
	private final Activity activity;
	/**
	 * Bound as DASHBOARD_ID in every query, including those of the view loaders below.
	 */
	private final String id;

	private final OperationExecutor executor;
	
	public StorageDashboardLoader(Activity activity, String id) {
		this.activity = activity;
		this.id = id;
		// The same executor StorageDashboards uses for store and delete and
		// StorageDashboardsLoaders uses for listing, so all storage work is queued together.
		this.executor = StorageDashboards.getExecutor();
	}

	@Override
	public void loadDashboard(final FailableResponseHandler responseHandler) {
		executor.submit(new OperationExecutor.FailableOperation<String>() {

			@Override
			public String execute() {
				// Reads the stored DATA text of this dashboard's row; the JSON is not parsed here.
				Cursor cursor = getDB().query(
						"DASHBOARD", 
						new String[] {"DATA"}, 
						"DASHBOARD_ID = ?", 
						new String[] {String.valueOf(id)}, 
						null, null, null);
				try {
					// The result of moveToFirst is not checked: when no row matches, getString
					// throws, and finally still closes the cursor.
					cursor.moveToFirst();
					return cursor.getString(0);
				} finally {
					cursor.close();
				}
			}
			
			@Override
			public void onResult(String result) {
				// The raw text is wrapped unparsed; RequestResponse parses it only when getAsJSON
				// is called.
				responseHandler.onSuccess(new RequestResponse(result));
			}

			@Override
			public void onException(Exception exception) {
				// Passes whatever failure the executor reports to the caller's handler unchanged.
				responseHandler.onException(exception);
			}
			
		});
	}

	@Override
	public TableViewLoader tableLoader(final String tableId) {
		// A new loader on each call, capturing tableId; its queries key on both this dashboard id
		// and the table id.
		return new TableViewLoader() {
			
			@Override
			public String getTableId() {
				return tableId;
			}

			@Override
			public void loadTableView(final FailableResponseHandler responseHandler) {
				executor.submit(new OperationExecutor.FailableOperation<String>() {
					
					@Override
					public String execute() {
						// Same single-row lookup as loadDashboard, in TABLEVIEW, keyed by
						// dashboard id and report id.
						Cursor cursor = getDB().query(
								"TABLEVIEW", 
								new String[] {"DATA"}, 
								"DASHBOARD_ID = ? AND VIEW_REPORT_ID = ?", 
								new String[] {id, tableId}, 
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
				executor.submit(new OperationExecutor.FailableOperation<String>() {
					
					@Override
					public String execute() {
						// Column bounds are bound as decimal text and matched exactly: columns
						// 0..19 bind CFROM "0" and CTO "19", and a request for 0..9 does not match
						// that row.
						Cursor cursor = getDB().query(
								"TABLEVIEW_TOP_HEADER", 
								new String[] {"DATA"}, 
								"DASHBOARD_ID = ? AND VIEW_REPORT_ID = ? AND CFROM = ? AND CTO = ?", 
								new String[] {id, tableId, String.valueOf(columns.from), String.valueOf(columns.to)}, 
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
			public void loadTableLeftHeader(final FromTo rows, final FailableResponseHandler responseHandler) {
				executor.submit(new OperationExecutor.FailableOperation<String>() {
					
					@Override
					public String execute() {
						// Same exact-range lookup, over rows, using RFROM and RTO.
						Cursor cursor = getDB().query(
								"TABLEVIEW_LEFT_HEADER", 
								new String[] {"DATA"}, 
								"DASHBOARD_ID = ? AND VIEW_REPORT_ID = ? AND RFROM = ? AND RTO = ?", 
								new String[] {id, tableId, String.valueOf(rows.from), String.valueOf(rows.to)}, 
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
			public void loadTableData(final FromTo rows, final FromTo columns, final FailableResponseHandler responseHandler) {
				executor.submit(new OperationExecutor.FailableOperation<String>() {
					
					@Override
					public String execute() {
						// Needs a row stored for exactly this pair of ranges: rows 0..49 with
						// columns 0..9 binds 0, 49, 0 and 9 together, and all four must match.
						Cursor cursor = getDB().query(
								"TABLEVIEW_DATA", 
								new String[] {"DATA"}, 
								"DASHBOARD_ID = ? AND VIEW_REPORT_ID = ? AND RFROM = ? AND RTO = ? AND CFROM = ? AND CTO = ?", 
								new String[] {id, tableId, String.valueOf(rows.from), String.valueOf(rows.to), String.valueOf(columns.from), String.valueOf(columns.to)}, 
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

			// This method and the drill, undo/redo and history methods after it are empty and
			// never call responseHandler, so the caller gets neither success nor failure.
			@Override
			public void drilldown(Map<String, String> attributes,
					FailableResponseHandler responseHandler) {
				
			}
			
			@Override
			public void drilldownSelect(Map<String, String> attributes,
					FailableResponseHandler responseHandler) {
				
			}
			
			@Override
			public void drillup(Map<String, String> attributes,
					FailableResponseHandler responseHandler) {
				
			}
			
			@Override
			public void drilldownAttributes(Map<String, String> attributes,
					FailableResponseHandler responseHandler) {
				
			}
			
			@Override
			public void doUndoRedo(boolean isUndo,
					FailableResponseHandler responseHandler) {
				
			}
			
			@Override
			public void removeHistory(FailableResponseHandler responseHandler) {
				
			}
			
		};
	}

	@Override
	public ChartViewLoader chartLoader(final String chartId) {
		// Chart loader for one report id; only loadChart reads storage, from CHARTVIEW, and
		// reports through the same success and failure path as the table loads.
		return new ChartViewLoader() {

			@Override
			public void loadChart(final FailableResponseHandler responseHandler) {
				executor.submit(new OperationExecutor.FailableOperation<String>() {
					
					@Override
					public String execute() {
						Cursor cursor = getDB().query(
								"CHARTVIEW", 
								new String[] {"DATA"}, 
								"DASHBOARD_ID = ? AND VIEW_REPORT_ID = ?", 
								new String[] {id, chartId}, 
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

			// Empty like the table's drill methods; the handler is never called.
			@Override
			public void drilldownSelect(Map<String, String> attributes,
					FailableResponseHandler responseHandler) {
				
			}
			
			@Override
			public void drilldownAttributes(Map<String, String> attributes,
					FailableResponseHandler responseHandler) {
				
			}
			
			@Override
			public void doUndoRedo(boolean isUndo,
					FailableResponseHandler responseHandler) {
				
			}
			
			@Override
			public void removeHistory(FailableResponseHandler responseHandler) {
				
			}
			
		};
	}

	@Override
	public TextContentViewLoader textContentLoader(final String textContentId) {
		// Reads TEXTVIEW with the same dashboard id and report id key.
		return new TextContentViewLoader() {
			
			@Override
			public void loadTextContent(final FailableResponseHandler responseHandler) {
				executor.submit(new OperationExecutor.FailableOperation<String>() {
					
					@Override
					public String execute() {
						Cursor cursor = getDB().query(
								"TEXTVIEW", 
								new String[] {"DATA"}, 
								"DASHBOARD_ID = ? AND VIEW_REPORT_ID = ?", 
								new String[] {id, textContentId}, 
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
		// Reads KPIVIEW with the same dashboard id and report id key.
		return new KPIContentViewLoader() {
			
			@Override
			public void loadKPIContent(final FailableResponseHandler responseHandler) {
				executor.submit(new OperationExecutor.FailableOperation<String>() {
					
					@Override
					public String execute() {
						Cursor cursor = getDB().query(
								"KPIVIEW", 
								new String[] {"DATA"}, 
								"DASHBOARD_ID = ? AND VIEW_REPORT_ID = ?", 
								new String[] {id, kpiContentId}, 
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

	/**
	 * Does nothing; the shared executor and database helper belong to StorageDashboards and stay
	 * open.
	 */
	@Override
	public void shutdown() {
		
	}
	
	/**
	 * Called from each operation's execute; the first call in the process also copies and
	 * initialises the database file through StorageDashboards.getHelper.
	 */
	protected SQLiteDatabase getDB() {
		return StorageDashboards.getDB(activity);
	}
	
}
