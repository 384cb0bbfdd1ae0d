/*
 * Shows a report as a swipeable set of pages, one page per entry in its "views" array, with Prev
 * and Next buttons in the action bar. onCreate parses the report JSON from the intent extra
 * "report", asks the subclass for a loader and starts loading. Only when the load succeeds is the
 * pager adapter built from the returned JSON and the loaded flag set, which is what allows the
 * pager buttons to turn on. The adapter builds a fragment for each view according to its "type",
 * using that same loader, and subclasses can attach drilldown to chart and table fragments through
 * two hooks.
 */
package com.selvavia.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selvavia.R;
import com.selvavia.loader.ChartViewLoader;
import com.selvavia.loader.ReportLoader;
import com.selvavia.loader.TableViewLoader;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ToastingResponseHandler;
import com.selvavia.util.ParcelableJSONObject;
import com.selvavia.view.report.UnavailableViewFragment;
import com.selvavia.view.report.chart.ChartViewFragment;
import com.selvavia.view.report.kpi.KPIViewFragment;
import com.selvavia.view.report.table.TableViewFragment;
import com.selvavia.view.report.text.TextContentViewFragment;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Abstract base class for displaying a report.
 *
 */
public abstract class ReportActivity extends ViewDisplayingActivity {
	
	/**
	 * Maps page index i to the i-th object of the report's "views" array and builds the fragment
	 * for that page on demand.
	 */
	public class ReportViewsPagerAdapter extends ViewsCollectionPagerAdapter {
		private final JSONObject report;
		private final JSONArray views;
		private final ReportLoader reportViewLoader;

		public ReportViewsPagerAdapter(FragmentManager fm, JSONObject report, ReportLoader reportViewLoader) {
			super(fm);
			this.report = report;
			// The views array is read once here; getCount, getView and getPageTitle all index into
			// it.
			views = report.getJSONArray("views");
			this.reportViewLoader = reportViewLoader;
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment;
			JSONObject view = getView(i);
			String id = view.opt("id").toString();
			// A missing "type" becomes the empty string, so the chain below reaches its last
			// branch instead of calling getString on an absent key.
			String type = view.has("type") ? view.getString("type") : "";
			if (type.equals("chart")) {
				ChartViewLoader loader = reportViewLoader.chartLoader(id);
				ChartViewFragment chartFragment = new ChartViewFragment(loader);
				// The drilldown hook runs before the fragment is handed to the pager; text and kpi
				// fragments get no hook.
				setDrilldown(loader, chartFragment);
				fragment = chartFragment;
			} else if (type.equals("table")) {
				TableViewLoader loader = reportViewLoader.tableLoader(id);
				TableViewFragment tableFragment = new TableViewFragment(loader);
				setDrilldown(loader, tableFragment);
				fragment = tableFragment;
			} else if (type.equals("text")) {
				fragment = new TextContentViewFragment(reportViewLoader.textContentLoader(id));
			} else if (type.equals("kpi")) {
				fragment = new KPIViewFragment(reportViewLoader.kpiContentLoader(id));
			} else if (!type.equals("")) {
				fragment = new UnavailableViewFragment(report.opt("id").toString(), "");
			} else {
				fragment = new UnavailableViewFragment("", "");
			}
			// Every fragment, whatever its branch, receives the raw view JSON as a parcelable
			// under "view" and the view id under "id".
			Bundle args = new Bundle();
			args.putParcelable("view", new ParcelableJSONObject(view));
			args.putString("id", id);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE tells the pager that no existing page keeps its position, so after a
			// data change every page is rebuilt through getItem.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return views.length();
		}

		public JSONObject getView(int i) {
			return views.getJSONObject(i);
		}

		@Override
		public CharSequence getPageTitle(int i) {
			return getView(i).getString("name");
		}
	}
	
	/**
	 * Created in onCreate by the subclass and shut down in onDestroy.
	 */
	protected ReportLoader reportLoader;
	/** should contain at least the report ID */
	protected JSONObject report;
	
	/**
	 * Creates a report loader for the specified report.
	 * @param activity the hosting activity
	 * @param report the report's JSON
	 * @return a report loader
	 */
	protected abstract ReportLoader createReportLoader(Activity activity, JSONObject report);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);
		// The extra must be a JSON string with at least a "name"; this object is later replaced by
		// the fully loaded report in onSuccess.
		report = new JSONObject(getIntent().getExtras().getString("report"));
		setTitle(report.getString("name"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// find the pager
		viewPager = (ViewPager) findViewById(R.id.pager);
		// keep pages in memory
		viewPager.setOffscreenPageLimit(10);
		// load report
		reportLoader = createReportLoader(this, report);
		// Everything that depends on the report's views is set up only in this callback; until it
		// runs, loaded is false, pagerAdapter is null and Prev and Next stay disabled.
		reportLoader.loadReport(new ToastingResponseHandler() {
			@Override
			protected Activity getActivity() {
				return ReportActivity.this;
			}

			@Override
			public void onSuccess(RequestResponse response) {
				// loaded must be true before setPagerButtonsState runs, otherwise both pager
				// buttons are forced off.
				loaded = true;
				report = response.getAsJSON();
				pagerAdapter = new ReportViewsPagerAdapter(getSupportFragmentManager(), report, reportLoader);
				// The adapter is attached before the button state is computed, because
				// setPagerButtonsState reads the page count through viewPager.getAdapter().
				viewPager.setAdapter(pagerAdapter);
				setPagerButtonsState();
				// Button state is refreshed only when a page is selected; scroll callbacks are
				// left empty.
				viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int i) {
						setPagerButtonsState();
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	// The Up button in the action bar acts the same as the back key.
	    	onBackPressed();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Drawable prevIcon = getResources().getDrawable(R.drawable.left_arrow);
		Drawable nextIcon = getResources().getDrawable(R.drawable.right_arrow);
		// The menu can be built before or after the report loads, so button state is computed from
		// loaded once both items exist.
		prev = menu.add("Prev").setIcon(prevIcon).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
				// Prev moves back only from a page above 0, so at page 0 it does nothing.
				if (viewPager.getCurrentItem() > 0) {
					viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
				}
				return true;
			}
		});
		prev.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		next = menu.add("Next").setIcon(nextIcon).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
				// Next moves forward only while current + 1 < count; with 3 views it goes from
				// page 1 to page 2, and at page 2 it stays where it is.
				if (viewPager.getCurrentItem() + 1 < viewPager.getAdapter().getCount()) {
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
				}
				return true;
			}
		});
		next.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// This call covers the case where onSuccess has already run before the menu was created.
		setPagerButtonsState();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader is shut down after the superclass teardown.
		reportLoader.shutdown();
	}

	/**
	 * Hook for subclasses to attach drilldown handling to a table view.
	 * Does nothing by default.
	 * @param loader the table view loader
	 * @param fragment the table view fragment
	 */
	protected void setDrilldown(TableViewLoader loader, TableViewFragment fragment) {
	}
	
	/**
	 * Hook for subclasses to attach drilldown handling to a chart view.
	 * Does nothing by default.
	 * 
	 * @param loader the chart view loader
	 * @param fragment the chart view fragment
	 */
	protected void setDrilldown(ChartViewLoader loader, ChartViewFragment fragment) {
	}
}
