/*
 * Hosts a tabbed home screen: onCreate sets up OAuth state and the UI handler, then adds five tabs
 * whose string tags route each selection to one content fragment shown in R.id.container. The
 * offline tabs ("SD", "SR") always show their content, while the online tabs ("D", "R", "IF") show
 * a LoginFragment until the user is logged in. Login and logout in the options menu, along with
 * onResume, call onAuthenticationChange, which updates the menu and re-selects the current tab so
 * its content matches the new login state. Content fragments are created on first use and then
 * reused.
 */
package com.selvavia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selvavia.R;
import com.selvavia.dialog.LoginDialog;
import com.selvavia.net.OAuthInfo;
import com.selvavia.session.SessionStorage;
import com.selvavia.ui.fragment.BackendDashboardsFragment;
import com.selvavia.ui.fragment.BackendReportsFragment;
import com.selvavia.ui.fragment.ImportFormsFragment;
import com.selvavia.ui.fragment.LoginFragment;
import com.selvavia.ui.fragment.StorageDashboardsFragment;
import com.selvavia.ui.fragment.StorageReportsFragment;
import com.selvavia.util.UIOperationExecutor;

/**
 * Home screen activity of the app, which will present tabs allowing navigation
 * between different screens.
 */

public class MainActivity extends SherlockFragmentActivity implements
		TabListener {
	/**
	 * Created by showReports on first selection of the "R" tab and reused afterwards, so the same
	 * instance is shown again when the user returns to the tab.
	 */
	private Fragment reportsFragment;// persists tabs after navigation

	private Fragment dashboardsFragment;// persists tabs after navigation

	/**
	 * Lazily created fragment for the "SR" tab, shown whether or not the user is logged in.
	 */
	private Fragment storedReportsFragment;

	private Fragment storedDashboardsFragment;

	/**
	 * Null until onCreateOptionsMenu runs; setLoginLogout checks for that.
	 */
	private MenuItem loginMenuItem;

	private MenuItem logoutMenuItem;

	private Fragment importFormsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialised before the tabs are added, so any tab handler that queries isLoggedIn sees a
		// ready OAuthInfo.
		OAuthInfo.get().init(this);
		// onCreate runs on the UI thread, so this handler setup runs straight away rather than
		// being queued.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				UIOperationExecutor.initUIHandler();
			}
			
		});
		setContentView(R.layout.activity_main);
		// set tabs navigation
		final ActionBar actionBar = getSupportActionBar();
		// add tabs
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Each tag must match a string tested in onTabSelected; a tag with no match selects
		// nothing.
		actionBar.addTab(actionBar.newTab().setTag("SD")
				.setText(getString(R.string.offline_dashboards_title))
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab().setTag("SR")
				.setText(getString(R.string.offline_reports_title))
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab().setTag("D")
				.setText(getString(R.string.dashboards_title))
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab().setTag("R")
				.setText(getString(R.string.reports_title))
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab().setTag("IF")
				.setText(getString(R.string.import_forms_title))
				.setTabListener(this));

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// add logout fast menuitem
		logoutMenuItem = menu.add(getString(R.string.menu_logout));
		logoutMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		logoutMenuItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						// The callback refreshes the menu and the current tab once logout
						// completes.
						OAuthInfo.get().logout(getBaseContext(),
								new Runnable() {

									@Override
									public void run() {
										onAuthenticationChange();
									}
								});
						return true;
					}
				});
		// add login fast menuitem
		loginMenuItem = menu.add(getString(R.string.menu_login));
		loginMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		loginMenuItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						buildShowLoginDialog().run();
						return true;
					}
				});

		// Inflated after login and logout are added, so those two items come first in the menu.
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		final MenuItem settingsMenuItem = menu
				.findItem(R.id.menu_settings);
		settingsMenuItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						final Intent i = new Intent(
								getBaseContext(),
								SelvaViaPreferenceActivity.class);
						startActivity(i);
						return true;
					}
				});
		// onResume may already have run before the menu existed, so visibility is synced here as
		// well.
		setLoginLogout();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returned as a Runnable so both the login menu item and each LoginFragment can open the
	 * dialog later.
	 */
	private Runnable buildShowLoginDialog() {
		return new Runnable() {

			@Override
			public void run() {
				final FragmentManager fm = getSupportFragmentManager();
				final LoginDialog loginDialog = new LoginDialog();
				loginDialog.setLoginCallback(new Runnable() {

					@Override
					public void run() {
						//if other user logs in, clean all caches
						SessionStorage.cleanReportViewHistory();
						SessionStorage.cleanReportCache();
						SessionStorage.cleanReportViewCache();
						onAuthenticationChange();
					}
				});
				loginDialog.show(fm,
						"login_dialog");
			}
		};
	}

	/**
	 * Re-selecting the current tab goes through onTabReselected into onTabSelected, which swaps a
	 * LoginFragment for content or back again.
	 */
	private void onAuthenticationChange() {
		setLoginLogout();
		final Tab selectedTab = getSupportActionBar()
				.getSelectedTab();
		// Null when the action bar has no selected tab, in which case only the menu is updated.
		if (selectedTab != null) {
			selectedTab.select();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Login state may have changed while the activity was paused.
		onAuthenticationChange();
	}

	/**
	 * Sets the visibility of the login and logout menu items depending on
	 * whether the user is currently logged in or not.
	 */
	public void setLoginLogout() {
		// Both items stay null until onCreateOptionsMenu, so calls made earlier change nothing.
		if (loginMenuItem != null && logoutMenuItem != null) {
			if (OAuthInfo.get().isLoggedIn()) {
				loginMenuItem.setVisible(false);
				logoutMenuItem.setVisible(true);
			} else {
				loginMenuItem.setVisible(true);
				logoutMenuItem.setVisible(false);
			}
		}
	}

	@Override
	public void onTabSelected(final Tab tab, final FragmentTransaction ft) {
		// ft is the transaction supplied by the action bar, so each show method only adds a
		// replace to it.
		if (tab.getTag().equals("R")) {
			showReports(ft);
		} else if (tab.getTag().equals("D")) {
			showDashboards(ft);
		} else if (tab.getTag().equals("SR")) {
			showStoredReports(ft);
		} else if (tab.getTag().equals("SD")) {
			showStoredDashboards(ft);
		} else if (tab.getTag().equals("IF")) {
			showImportForms(ft);
		}
	}

	@Override
	public void onTabUnselected(final Tab tab, final FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(final Tab tab, final FragmentTransaction ft) {
		// Reselection rebuilds the content, and onAuthenticationChange depends on this path.
		onTabSelected(tab, ft);
	}

	// if not logged in, show the login screen

	private void showDashboards(final FragmentTransaction ft) {
		if (OAuthInfo.get().isLoggedIn()) {
			if (dashboardsFragment == null) {
				dashboardsFragment = new BackendDashboardsFragment();
			}
			// Only one fragment occupies R.id.container at a time, so replace swaps out whatever
			// the previous tab showed.
			ft.replace(R.id.container, dashboardsFragment);
		} else {
			// A fresh LoginFragment is created on every selection and is never cached.
			ft.replace(R.id.container, new LoginFragment(
					buildShowLoginDialog()));
		}
	}

	private void showReports(final FragmentTransaction ft) {
		if (OAuthInfo.get().isLoggedIn()) {
			if (reportsFragment == null) {
				reportsFragment = new BackendReportsFragment();
			}
			ft.replace(R.id.container, reportsFragment);
		} else {
			ft.replace(R.id.container, new LoginFragment(
					buildShowLoginDialog()));
		}
	}

	/**
	 * Stored content needs no login, so there is no isLoggedIn branch.
	 */
	private void showStoredReports(final FragmentTransaction ft) {
		if (storedReportsFragment == null) {
			storedReportsFragment = new StorageReportsFragment();
		}
		ft.replace(R.id.container, storedReportsFragment);
	}

	private void showStoredDashboards(final FragmentTransaction ft) {
		if (storedDashboardsFragment == null) {
			storedDashboardsFragment = new StorageDashboardsFragment();
		}
		ft.replace(R.id.container, storedDashboardsFragment);
	}

	private void showImportForms(final FragmentTransaction ft) {
		if (OAuthInfo.get().isLoggedIn()) {
			if (importFormsFragment == null) {
				importFormsFragment = new ImportFormsFragment();
			}
			ft.replace(R.id.container, importFormsFragment);
		} else {
			ft.replace(R.id.container, new LoginFragment(
					buildShowLoginDialog()));
		}
	}
}
