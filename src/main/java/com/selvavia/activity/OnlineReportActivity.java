/*
 * Shows a report loaded from the backend and adds the online features on top of the inherited
 * report screen: undo, redo and clearing of drilldown steps, filter and interval dialogs, saving,
 * comments, and a popup menu for choosing a drilldown attribute on table and chart pages. The
 * drilldown history for each report and view id pair lives in SessionStorage; menu handlers read
 * it at click time, ask the page's loader to change the server state, and only in the success
 * callback write the new index and size back. Each change then calls setPagerButtonsState to
 * re-enable the menu items and pagerAdapter.notifyDataSetChanged to redraw the pages. The menu
 * item fields are filled in onCreateOptionsMenu and are refreshed whenever the pager state is set.
 */
package com.selvavia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.selvavia.R;
import com.selvavia.dialog.CommentsDialog;
import com.selvavia.dialog.FilterDialog;
import com.selvavia.dialog.IntervalDialog;
import com.selvavia.intervals.DateUnit;
import com.selvavia.intervals.Interval;
import com.selvavia.intervals.TimeUnit;
import com.selvavia.loader.ChartViewLoader;
import com.selvavia.loader.ReportLoader;
import com.selvavia.loader.ReportViewHistoryLoader;
import com.selvavia.loader.TableViewLoader;
import com.selvavia.loader.backend.BackendReportViewLoaderImpl;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.storage.StorageReports;
import com.selvavia.session.SessionStorage;
import com.selvavia.view.report.ReportViewHistory;
import com.selvavia.view.report.chart.ChartViewDrilldownHandler;
import com.selvavia.view.report.chart.ChartViewFragment;
import com.selvavia.view.report.table.TableViewDrilldownHandler;
import com.selvavia.view.report.table.TableViewFragment;

import java.util.HashMap;
import java.util.Map;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

public class OnlineReportActivity extends ReportActivity {

	/**
	 * Kept as fields so setPagerButtonsState can enable or disable them again when the page or its
	 * history changes; they stay null until onCreateOptionsMenu has run.
	 */
	private MenuItem undo, redo, removeHistory, filter, interval;
	/**
	 * The last comments dialog shown, kept so that a new request can dismiss a visible one before
	 * opening another.
	 */
	private CommentsDialog commentsDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The starting intent can ask for the comments to open at once; this runs only after
		// super.onCreate has finished.
		final String action = getIntent().getExtras().getString("action");
		if("show_comments".equals(action) ) {
			showComments();
		}
	}

	/**
	 * Looks the history up by report id and current view id; before the report is loaded
	 * getCurrentViewId returns an empty id, and the lookup is made with that.
	 */
	public ReportViewHistory getReportViewHistory() {
		String reportId = report.getString("id");
		String viewId = getCurrentViewId();
		return SessionStorage.getReportViewHistory(reportId, viewId);
	}
	
	/**
	 * The activity is reused for a new intent: for the same report only the show_comments action
	 * is handled, and for a different report this instance finishes and the intent is started
	 * again so that report gets its own screen.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// The report extra is a JSON string; only its id is compared with the one shown.
		final String reportId = new JSONObject(intent.getExtras().getString("report")).getString("id");
		if(reportId.equals(report.getString("id"))) {
			final String action = intent.getExtras().getString("action");
			if("show_comments".equals(action)) {
				showComments();
			}
		} else {
			finish();
			startActivity(intent);
		}
	}
	
	@Override
	protected ReportLoader createReportLoader(final Activity activity, final JSONObject reportInfo) {
		// A missing id or lastChange is passed to the backend loader as an empty string instead of
		// failing.
		final String reportId = reportInfo.has("id") ? reportInfo.getString("id") : "";
		final String lastModified = reportInfo.has("lastChange") ? reportInfo.getString("lastChange") : "";

		return new BackendReportViewLoaderImpl(reportId, lastModified);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		undo = menu.add(R.string.menu_undo_drilldown);
		// Report, view, loader and history are read at click time, so the action follows whichever
		// page is current.
		undo.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				final String reportId = report.getString("id");
				final String viewId = getCurrentViewId();
				final ReportViewHistoryLoader reportViewHistoryLoader = getReportViewHistoryLoader();
				final ReportViewHistory history = SessionStorage.getReportViewHistory(reportId, viewId);
				// Needs both a step to undo and a loader; the loader is null for pages whose type
				// is neither chart nor table, and then only a warning is logged.
				if(history.canUndo() && reportViewHistoryLoader != null) {
					reportViewHistoryLoader.doUndoRedo(true, new FailableResponseHandler() {
						@Override
						public void onException(Exception exc) {
							
						}
						
						@Override
						public void onSuccess(RequestResponse rr) {
							// The index moves only after the server confirms; for example index 2
							// and size 3 become index 1 with size 3, so redo can step forward
							// again.
							history.setIndex(history.getIndex()-1);
							SessionStorage.setReportViewHistory(reportId, viewId, history);
							setPagerButtonsState();
							pagerAdapter.notifyDataSetChanged();
							Log.i(OnlineReportActivity.class.getSimpleName(), "undo - viewId=" + viewId + ", new state is " + history);
						}
					});
				} else {
					Log.w(OnlineReportActivity.class.getSimpleName(), "Cannot execute undo operation! canUndo=" + history.canUndo() + ", reportViewHistoryLoader=" + reportViewHistoryLoader);					
				}
				return true;
			}
		});

		redo = menu.add(R.string.menu_redo_drilldown);
		redo.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				final String reportId = report.getString("id");
				final String viewId = getCurrentViewId();
				final ReportViewHistoryLoader reportViewHistoryLoader = getReportViewHistoryLoader();
				final ReportViewHistory history = SessionStorage.getReportViewHistory(reportId, viewId);
				if(history.canRedo() && reportViewHistoryLoader != null) {
					reportViewHistoryLoader.doUndoRedo(false, new FailableResponseHandler() {
						@Override
						public void onException(Exception exc) {
							
						}
						
						@Override
						public void onSuccess(RequestResponse rr) {
							// Mirror of undo: index 1 with size 3 becomes index 2, and the size is
							// kept.
							history.setIndex(history.getIndex()+1);
							SessionStorage.setReportViewHistory(reportId, viewId, history);
							setPagerButtonsState();
							pagerAdapter.notifyDataSetChanged();
							Log.i(OnlineReportActivity.class.getSimpleName(), "redo - viewId=" + viewId + ", new state is " + history);
						}
					});
				} else {
					Log.w(OnlineReportActivity.class.getSimpleName(), "Cannot execute redo operation! canRedo=" + history.canRedo() + ", reportViewHistoryLoader=" + reportViewHistoryLoader);
				}
				return true;
			}
		});

		removeHistory = menu.add(R.string.menu_remove_history);
		removeHistory.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				final String reportId = report.getString("id");
				final String viewId = getCurrentViewId();
				final ReportViewHistoryLoader reportViewHistoryLoader = getReportViewHistoryLoader();
				final ReportViewHistory history = SessionStorage.getReportViewHistory(reportId, viewId);
				if(history.canRemove() && reportViewHistoryLoader != null) {
					reportViewHistoryLoader.removeHistory(new FailableResponseHandler() {
						@Override
						public void onException(Exception exc) {
							
						}
						
						@Override
						public void onSuccess(RequestResponse rr) {
							// After the server drops the history only the current state remains,
							// index 0 of size 1, so undo, redo and remove all turn off.
							history.setIndex(0);
							history.setSize(1);
							SessionStorage.setReportViewHistory(reportId, viewId, history);
							setPagerButtonsState();
							pagerAdapter.notifyDataSetChanged();
							Log.i(OnlineReportActivity.class.getSimpleName(), "removeHistory - viewId=" + viewId + ", new state is " + history);
						}
					});
				} else {
					Log.w(OnlineReportActivity.class.getSimpleName(), "Cannot remove history! canRemove=" + history.canRemove() + ", reportViewHistoryLoader=" + reportViewHistoryLoader);
				}
				return true;
			}
		});
		// The enabled state of the three history items is set right after they are created, from
		// the current page's history.
		ReportViewHistory history = getReportViewHistory();
		setMenuItemEnabled(undo, history.canUndo());
		setMenuItemEnabled(redo, history.canRedo());
		setMenuItemEnabled(removeHistory, history.canRemove());

		final MenuItem saveMenuItem = menu.add(getString(R.string.menu_save));
		// Save is never shown in the action bar, so it always goes to the overflow menu.
		saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		saveMenuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				// Saves the report by its id through StorageReports.
				StorageReports.store(OnlineReportActivity.this, report.opt("id").toString());
				return true;
			}
		});
		filter = menu.add(getString(R.string.menu_filter)).setIcon(R.drawable.filter);
		filter.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		filter.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				final FragmentManager fm = getSupportFragmentManager();
				final FilterDialog filterDialog = new FilterDialog();
				// The dialog gets the report's filter loader, the report and the index of the
				// current page.
				filterDialog.setReportFilterLoader(reportLoader.reportFilterLoader());
				filterDialog.setReport(report);
				filterDialog.setSelectedViewReport(viewPager.getCurrentItem());
				final JSONObject view = report.getJSONArray("views").getJSONObject(viewPager.getCurrentItem());
				// A filter defined on the view is stored as the session default for that view id
				// before the dialog opens.
				if(view.has("filter")) {
					SessionStorage.setDefaultFilter(view.opt("id").toString(), view.getJSONObject("filter"));
				}
				// Once the dialog runs its callback, the pages are redrawn.
				filterDialog.setCallback(new Runnable() {
					@Override
					public void run() {
						pagerAdapter.notifyDataSetChanged();
					}
				});
				filterDialog.show(fm, "filter_dialog");
				return true;
			}
		});

		interval = menu.add(getString(R.string.menu_interval));
		interval.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				final JSONObject view = report.getJSONArray("views").getJSONObject(viewPager.getCurrentItem());
				// Date and time intervals are parsed from the view's dateTimeDefinition
				// separately, and only those that parse to a non-null value are stored as session
				// defaults.
				if(view.has("dateTimeDefinition")) {
					final JSONObject definition = view.getJSONObject("dateTimeDefinition");
					Interval<DateUnit> dateInterval = Interval.parseDateInterval(definition);
					if(dateInterval != null) {
						SessionStorage.setDefaultDateInterval(view.getString("id"), dateInterval);
					}
					Interval<TimeUnit> timeInterval = Interval.parseTimeInterval(definition);
					if(timeInterval != null) {
						SessionStorage.setDefaultTimeInterval(view.getString("id"), timeInterval);
					}
				}
				// Create and show the dialog.
				IntervalDialog intervalDialog = new IntervalDialog();
				// The dialog is told which interval kinds the current page fragment supports.
				intervalDialog.init(view.getString("id"), pagerAdapter.getCurrentFragment().isDateIntervalSupported(), pagerAdapter.getCurrentFragment().isTimeIntervalSupported());
				intervalDialog.setCallback(new Runnable() {
					@Override
					public void run() {
						pagerAdapter.notifyDataSetChanged();
					}
				});
				intervalDialog.show(getSupportFragmentManager(), "interval_dialog");
				return true;
			}
		});

		// Items from the base class go here, so they appear after interval and before comments.
		buildConfigMenuItems(menu);

		final MenuItem comments = menu.add(getString(R.string.menu_comments)).setIcon(R.drawable.comments);
		comments.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		comments.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				showComments();
				return true;
			}
		});

		// Filter and interval stay disabled until the report has loaded; later refreshes go
		// through setPagerButtonsState.
		setMenuItemEnabled(filter, loaded);
		setMenuItemEnabled(interval, isIntervalEnabled());
		return true;
	}

	/**
	 * Returns an empty string when the report has not loaded or the pager index is past the end of
	 * views; with 2 views and current item 2 the result is empty.
	 */
	private String getCurrentViewId() {
		String ret = "";
		if(loaded) {
			final JSONArray views = report.getJSONArray("views");
			if(views.length() > viewPager.getCurrentItem()) {
				ret = views.getJSONObject(viewPager.getCurrentItem()).getString("id");
			}
		}
		return ret;
	}

	/**
	 * Picks the chart or table loader for the current view by its type; any other or missing type
	 * yields null, which the history actions check for.
	 */
	private ReportViewHistoryLoader getReportViewHistoryLoader() {
        final JSONObject view = report.getJSONArray("views").getJSONObject(viewPager.getCurrentItem());
		final String viewId = view.getString("id");
		final String viewType = view.has("type") ? view.getString("type") : "";
		return viewType.equals("chart") ? reportLoader.chartLoader(viewId) : viewType.equals("table") ? reportLoader.tableLoader(viewId) : null;
	}

	/**
	 * Records one new drilldown step and makes it the last one, dropping any redo steps after it.
	 * From index 0 of size 3 the index becomes 1 and, being below the size, the size is cut to 2;
	 * from index 2 of size 3 the index becomes 3 and the size grows to 4.
	 */
	private void incrementDrilldownHistory() {
		String reportId = report.getString("id");
		String viewId = getCurrentViewId();
		ReportViewHistory history = SessionStorage.getReportViewHistory(reportId, viewId);
		history.setIndex(history.getIndex()+1);
		if(history.getIndex() < history.getSize()) {
			history.setSize(history.getIndex()+1);
		} else {
			history.setSize(history.getSize()+1);
		}
		SessionStorage.setReportViewHistory(reportId, viewId, history);
		setPagerButtonsState();
	}

	/**
	 * Filtering is offered only when the report is loaded, the pager index is within views and the
	 * current view's type is table or chart.
	 */
	private boolean isFilterEnabled() {
		boolean ret = false;
		if(loaded) {
			JSONArray views = report.getJSONArray("views");
			if(views.length() > viewPager.getCurrentItem()) {
				JSONObject view = views.getJSONObject(viewPager.getCurrentItem());
				if(view.has("type")) {
					String type = view.getString("type");
					if("table".equals(type) || "chart".equals(type)) {
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	private boolean isIntervalEnabled() {
		// Needs a loaded report, an adapter and a current fragment; if any is missing the result
		// is false.
		return loaded && pagerAdapter != null && pagerAdapter.getCurrentFragment() != null ? pagerAdapter.getCurrentFragment().isDateTimeIntervalSupported() : false;
	}
	
	/**
	 * Runs the base refresh, then sets each online menu item from the current page's history and
	 * type.
	 */
	@Override
	protected void setPagerButtonsState() {
		super.setPagerButtonsState();

		ReportViewHistory history = getReportViewHistory();
		Log.i(OnlineReportActivity.class.getSimpleName(), "setPagerButtonsState - Refreshing buttons for viewId '" + getCurrentViewId() + "' with history: " + history);
		setMenuItemEnabled(undo, history.canUndo());
		setMenuItemEnabled(redo, history.canRedo());
		setMenuItemEnabled(removeHistory, history.canRemove());
		setMenuItemEnabled(filter, isFilterEnabled());
		setMenuItemEnabled(interval, isIntervalEnabled());
	}

	/**
	 * Only one comments dialog is kept: a visible one is dismissed, and a new one with the
	 * report's comments loader is shown under a fixed tag.
	 */
	private void showComments() {
		if(commentsDialog != null && commentsDialog.isVisible()) {
			commentsDialog.dismiss();
		}
		commentsDialog = new CommentsDialog();
		commentsDialog.setCommentsLoader(reportLoader.reportCommentsLoader());
		commentsDialog.show(getSupportFragmentManager(), "comments_dialog");
	}

	@Override
	protected void setDrilldown(final TableViewLoader tableViewLoader, final TableViewFragment tableFragment) {
		tableFragment.setTableViewDrilldownHandler(new TableViewDrilldownHandler() {

			@Override
			public void drillDown(final Map<String, String> params) {
				tableViewLoader.drilldown(params, new FailableResponseHandler() {

					@Override
					public void onSuccess(final RequestResponse rr) {
						pagerAdapter.notifyDataSetChanged();
					}

					@Override
					public void onException(final Exception exc) {
					}
				});
			}

			@Override
			public void drillUp(final Map<String, String> params) {
				tableViewLoader.drillup(params, new FailableResponseHandler() {

					@Override
					public void onSuccess(final RequestResponse rr) {
						pagerAdapter.notifyDataSetChanged();
					}

					@Override
					public void onException(final Exception exc) {
					}
				});
			}

			@Override
			public void showDrilldownMenu(final Map<String, String> params) {
				// Fetches the attributes available at the tapped point, then lets the user pick
				// one from a popup before drilling down.
				tableViewLoader.drilldownAttributes(params, new FailableResponseHandler() {
					@Override
					public void onSuccess(RequestResponse rr) {
						final JSONArray attributes = rr.getAsJSON().getJSONArray("attributes");
						PopupWindow popupWindow = createPopupWindow(attributes, new OnItemClickListener() {
							@Override
							public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
								// The list has a non-selectable header, and getItemAtPosition
								// counts it, so tapping position 1 returns the first attribute.
								final JSONObject attribute = (JSONObject) parent.getItemAtPosition(pos);
								// A copy is made so the original params map is left unchanged, and
								// the chosen attribute id is added to it.
								Map<String, String> selectParams = new HashMap<String, String>(params);
								selectParams.put("attributeId", attribute.getString("id"));
								tableViewLoader.drilldownSelect(selectParams, new FailableResponseHandler() { 
									@Override
									public void onSuccess(RequestResponse rr) {
										// History grows only once the server has applied the
										// chosen drilldown, and then the pages are redrawn.
										incrementDrilldownHistory();
										pagerAdapter.notifyDataSetChanged();
									}
									@Override
									public void onException(Exception exc) {}
								});
							}
						});
						// The popup is centered over the table fragment's view.
						// A page that a reload replaced meanwhile has no view to show the menu over.
						if (tableFragment.getView() != null) {
							// The popup is shown over the table page's view, centered, without
							// offset.
							popupWindow.showAtLocation(tableFragment.getView(), Gravity.CENTER, 0, 0);
						}
					}
					
					@Override
					public void onException(Exception exc) {
					}

				});
			}

		});

	}

	@Override
	protected void setDrilldown(final ChartViewLoader chartViewLoader, final ChartViewFragment chartFragment) {
		chartFragment.setDrilldownHandler(new ChartViewDrilldownHandler() {

			@Override
			public void showDrilldownMenu(final Map<String, String> params) {
				chartViewLoader.drilldownAttributes(params, new FailableResponseHandler() {
					@Override
					public void onSuccess(RequestResponse rr) {
						final JSONArray attributes = rr.getAsJSON().getJSONArray("attributes");
						PopupWindow popupWindow = createPopupWindow(attributes, new OnItemClickListener() {
							@Override
							public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
								final JSONObject attribute = (JSONObject) parent.getItemAtPosition(pos);
								Map<String, String> selectParams = new HashMap<String, String>(params);
								selectParams.put("attributeId", attribute.getString("id"));
								// On success this records a new history step before redrawing, as
								// the table path does.
								chartViewLoader.drilldownSelect(selectParams, new FailableResponseHandler() { 
									@Override
									public void onSuccess(RequestResponse rr) {
										incrementDrilldownHistory();
										pagerAdapter.notifyDataSetChanged();
									}
									@Override
									public void onException(Exception exc) {}
								});
							}
						});
						// A page that a reload replaced meanwhile has no view to show the menu over.
						if (chartFragment.getView() != null) {
							popupWindow.showAtLocation(chartFragment.getView(), Gravity.CENTER, 0, 0);
						}
						
					}

					@Override
					public void onException(Exception exc) {}

				});
			}
		});

	}
	
	/**
	 * Builds a focusable popup listing attribute names under a header row; a tap runs the given
	 * listener and then closes the popup. The caller chooses where to show it.
	 */
	public PopupWindow createPopupWindow(final JSONArray attributes, final OnItemClickListener onItemClickListener) {
		// Copies the JSON array into a plain array so ArrayAdapter can hold the attribute objects.
		JSONObject[] array = new JSONObject[attributes.length()];
		for(int i = 0; i < attributes.length(); i++) {
			array[i] = attributes.getJSONObject(i);
		}
		ListAdapter adapter = new ArrayAdapter<JSONObject>(this, 1, array) {
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				final JSONObject item = getItem(position);
				final TextView listItem = new TextView(OnlineReportActivity.this);
				listItem.setText(item.getString("name"));
				listItem.setTag(position);
				listItem.setTextSize(17);
				listItem.setPadding(10, 10, 10, 10);
				listItem.setTextColor(Color.WHITE);
				return listItem;
			}
		};
		final PopupWindow popupWindow = new PopupWindow(OnlineReportActivity.this);

		final ListView listView = new ListView(OnlineReportActivity.this);
		
		final TextView header = new TextView(OnlineReportActivity.this);
	    header.setText("Select Drilldown:");
	    header.setTypeface(null, Typeface.BOLD | Typeface.ITALIC);
	    header.setTextSize(15);
	    header.setPadding(10, 10, 10, 10);
	    header.setTextColor(Color.WHITE);
	    // The header is added as not selectable, so taps on it do not reach the item listener.
	    listView.addHeaderView(header, null, false);
	    
	    listView.setDividerHeight(10);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
				// The caller's listener runs first, while the popup is still open, and the popup
				// is dismissed after it returns.
				onItemClickListener.onItemClick(parent, view, pos, id);
				popupWindow.dismiss();
			}
		});

		// Focusable so the list inside the popup receives input; the width is fixed at 450 and the
		// height follows the list's content.
		popupWindow.setFocusable(true);
		popupWindow.setWidth(450);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(listView);

		return popupWindow;
	}

}
