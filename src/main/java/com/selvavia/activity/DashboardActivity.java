/*
 * Shows a dashboard's dashlets as pages of a ViewPager, one fragment per dashlet, with Prev and
 * Next action-bar items. The dashboard arrives as a JSON string extra. Subclasses supply the
 * DashboardViewLoader, and its loadDashboard result replaces that JSON and builds the pager
 * adapter. The adapter picks each page's fragment from the dashlet type and the view report type,
 * and gives every fragment the view JSON as a parcelable argument. viewPager, pagerAdapter,
 * loaded, prev, next and setPagerButtonsState are inherited from ViewDisplayingActivity.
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
import com.selvavia.loader.DashboardViewLoader;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ToastingResponseHandler;
import com.selvavia.util.ParcelableJSONObject;
import com.selvavia.view.DashletTextContentViewFragment;
import com.selvavia.view.report.UnavailableViewFragment;
import com.selvavia.view.report.chart.ChartViewFragment;
import com.selvavia.view.report.kpi.KPIViewFragment;
import com.selvavia.view.report.table.TableViewFragment;
import com.selvavia.view.report.text.TextContentViewFragment;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Displays the passed dashboard in a {@link ViewPager}. All views on the
 * dashboard are displayed as {@link Fragment}s. The user can easily scroll
 * through them horizontally, or use the previous and next buttons on the
 * action bar.
 * <p>
 * To use this view:<br>
 * 1. Pass an extra containing the serialized dashboard JSON object. It should
 * be parsable with {@link JSONObject#JSONObject(String)}, and must be contained
 * in the intent's "dashboard" extra String field.
 * </p>
 * 
 */
public abstract class DashboardActivity extends ViewDisplayingActivity {
	
	/**
	 * Starts as the intent extra and is replaced by the server's version once loadDashboard
	 * succeeds.
	 */
	protected JSONObject dashboard;
	
	/**
	 * Created in onCreate and shut down in onDestroy. It is also handed to the pager adapter,
	 * which asks it for each view's loader.
	 */
	private DashboardViewLoader dashboardViewLoader;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);

		// Expects the intent to carry extras with a "dashboard" string that parses as JSON and has
		// a "name" key.
		dashboard = new JSONObject(getIntent().getExtras().getString("dashboard"));
		setTitle(dashboard.getString("name"));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		// larger limit to reduce the rate at which views get destroyed, while
		// still not infinite to avoid memory problems for extremely large
		// dashboards
		viewPager.setOffscreenPageLimit(10);
		
		// The subclass creates the loader before loading starts. The pager has no adapter until
		// the success callback below runs.
		dashboardViewLoader = createDashboardViewLoader(this, dashboard);
		
		dashboardViewLoader.loadDashboard(new ToastingResponseHandler() {
			@Override
			protected Activity getActivity() {
				return DashboardActivity.this;
			}
			@Override
			public void onSuccess(RequestResponse response) {
				loaded = true;
				// The loaded response replaces the intent's JSON, so pages and titles come from
				// it, and it must contain a "dashlets" array.
				dashboard = response.getAsJSON();
				pagerAdapter = new DashboardViewsPagerAdapter(getSupportFragmentManager(), dashboard, dashboardViewLoader);
				viewPager.setAdapter(pagerAdapter);
				// Sets Prev/Next for the first page here, because the listener below only fires on
				// later page changes.
				setPagerButtonsState();
				viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
					@Override
					public void onPageSelected(int page) {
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
		boolean handled;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action-bar home arrow behaves like the back button.
			onBackPressed();
			handled = true;
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}
		
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final Drawable prevIcon = getResources().getDrawable(R.drawable.left_arrow);
		final Drawable nextIcon = getResources().getDrawable(R.drawable.right_arrow);
			
		// Prev moves back one page and does nothing on page 0.
		prev = menu.add("Prev").setIcon(prevIcon).
			setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		
		public boolean onMenuItemClick(MenuItem item) {
			if(DashboardActivity.this.viewPager.getCurrentItem() > 0){
				DashboardActivity.this.viewPager.setCurrentItem(DashboardActivity.this.viewPager.getCurrentItem() - 1);
			}
			return true;
		}
			});
		prev.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
		next = menu.add("Next").setIcon(nextIcon).
				setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			public boolean onMenuItemClick(MenuItem item) {
				// Next advances only while a later page exists: with three dashlets it stops at
				// index 2.
				if(DashboardActivity.this.viewPager.getCurrentItem() + 1 < DashboardActivity.this.viewPager.getAdapter().getCount()){
					DashboardActivity.this.viewPager.setCurrentItem(DashboardActivity.this.viewPager.getCurrentItem() + 1);
				}
				return true;
			}
				});
			next.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
	
			// The menu may be built before or after the dashboard finishes loading, so the button
			// state is set here as well as in the load callback.
			setPagerButtonsState();
			
			return super.onCreateOptionsMenu(menu);
		}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader is shut down only after the activity's own teardown has run.
		dashboardViewLoader.shutdown();
	}
	
	/**
	 * Called once from onCreate, before loading starts. It lets each subclass decide how the
	 * dashboard and its views are fetched.
	 */
	protected abstract DashboardViewLoader createDashboardViewLoader(Activity activity, JSONObject dashboard);
	
	/**
	 * Page i shows the i-th entry of the dashboard's "dashlets" array, so page order follows that
	 * array.
	 */
	public class DashboardViewsPagerAdapter extends ViewDisplayingActivity.ViewsCollectionPagerAdapter {
		private final JSONObject dashboard;
		private final JSONArray dashlets;
		private final DashboardViewLoader dashboardViewLoader;
		
		public DashboardViewsPagerAdapter(FragmentManager fm, JSONObject dashboard, DashboardViewLoader dashboardViewLoader) {
			super(fm);
			this.dashboard = dashboard;
			this.dashlets = dashboard.getJSONArray("dashlets");
			this.dashboardViewLoader = dashboardViewLoader;
		}

		@Override
		public Fragment getItem(int index) {
			Fragment fragment = null;
			JSONObject dashlet = getDashlet(index);
			// Stays an empty object unless the dashlet is an accessible view report, so text and
			// unavailable pages receive {} as their "view" argument.
			JSONObject view = new JSONObject();
			if (dashlet.has("type")){
				String dashletType = dashlet.getString("type");
				if("viewReport".equals(dashletType)) {
					// A missing canAccessViewReport counts as no access, and the page then falls
					// through to the unavailable fragment below.
					boolean canAccessViewReport = dashlet.has("canAccessViewReport") && dashlet.getBoolean("canAccessViewReport");
					if (dashlet.has("viewReport") && canAccessViewReport) {
						view = dashlet.getJSONObject("viewReport");
						// Read through opt and toString, so numeric and string ids give the same
						// string form.
						String id = view.opt("id").toString();
						String type = view.has("type") ? view.getString("type") : "";
						// A view report without a type gets "" and ends in the final else branch.
						if(type.equals("chart")){ //chart
							fragment = new ChartViewFragment(dashboardViewLoader.chartLoader(id));
						}
						else if(type.equals("table")) { //table
							fragment = new TableViewFragment(dashboardViewLoader.tableLoader(id));
						}
						else if(type.equals("text")) { //text
							fragment = new TextContentViewFragment(dashboardViewLoader.textContentLoader(id));
						}
						else if(type.equals("kpi")) { //kpi
							fragment = new KPIViewFragment(dashboardViewLoader.kpiContentLoader(id));
						}
						else {
							//TODO implement good unavailable message		
							fragment = new UnavailableViewFragment("", dashboard.opt("id").toString());
						}
					}
				}
				else if("textContent".equals(dashletType)) {
					Object content = dashlet.opt("textContent");
					// A textContent that is absent or not a string is shown as empty text.
					content = content instanceof String ? content : "";
					fragment = new DashletTextContentViewFragment((String) content);
				}
			}
			// Catches dashlets with no type, with an unknown type, or with a view report that is
			// missing or not accessible.
			if (fragment == null) {
				fragment = new UnavailableViewFragment("", "");
			}
			Bundle args = new Bundle();
			// Every fragment, whatever its kind, receives the view JSON under the "view" key.
			args.putParcelable("view", new ParcelableJSONObject(view));
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return dashlets.length();
		}

		public JSONObject getDashlet(int index) {
			return dashlets.getJSONObject(index);
		}
		
		@Override
		public CharSequence getPageTitle(int index) {
			JSONObject dashlet = getDashlet(index);

			// The cast expects "name" to be a string or absent.
			String title = (String) dashlet.opt("name");
			// Falls back to the view report's name, then to "-". For example, a dashlet named ""
			// whose report is named "Sales" gets the title "Sales".
			if (title == null || title.length() <= 0) {
				if (dashlet.has("viewReport")) {
					String viewReportTitle = (String) dashlet.getJSONObject("viewReport").opt("name");
					if (viewReportTitle != null && viewReportTitle.length() > 0) {
						title = viewReportTitle;
					}else {
						title = "-";
					}
				}else {
					title = "-";
				}
			}
			return title;
		}
	}
}
