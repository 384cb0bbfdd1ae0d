/*
 * Base for activities that page through report views. It holds the pager, its adapter, a loaded
 * flag and five action-bar items, and keeps the enabled state of those items in step with the page
 * on screen. The adapter remembers the fragment that the pager last made primary, and the three
 * config checks ask that fragment what it supports. setPagerButtonsState recomputes all five items
 * at once. buildConfigMenuItems adds the Include/Exclude, Config X and Rescale items; each one
 * opens a dialog on the current fragment and calls that fragment's updateConfig when the dialog
 * invokes the supplied Runnable.
 */
package com.selvavia.activity;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selvavia.R;
import com.selvavia.dialog.ConfigXDialog;
import com.selvavia.dialog.IncludeExcludeDialog;
import com.selvavia.dialog.RescaleDialog;
import com.selvavia.view.report.ReportViewFragment;
import com.selvavia.view.report.chart.ChartViewFragment;
import com.selvavia.view.report.chart.RescaleSettings;

/**
 * Abstract activity that has menu items that can enable/disable view actions.
 * Also provides the basic state management for the view pager.
 *
 */
public abstract class ViewDisplayingActivity extends SherlockFragmentActivity {
	/** holds data from JSON and fragments */
    protected ViewsCollectionPagerAdapter pagerAdapter;
    /** lets us paginate through report's views */
    protected ViewPager viewPager;
    /** indicates whether the report data has finished loading */
    protected boolean loaded;
    /** menu options */
    protected MenuItem prev, next, includeExclude, configX, rescale;

    /**
     * Null items are skipped because the menu may not have been built yet. A disabled item's icon
     * drops to alpha 0x40 out of 0xFF so it looks dimmed, and enabling it restores full opacity.
     */
    protected void setMenuItemEnabled(MenuItem item, boolean enabled) {
    	if (item != null) {
	    	item.setEnabled(enabled);
	    	if (item.getIcon() != null)
	    		item.getIcon().setAlpha(enabled ? 0xFF : 0x40);
    	}
    }

    protected void setPagerButtonsState() {
    	// Before loading, both pager buttons are off whatever the position; after loading, Next
    	// needs a later page and Prev needs an earlier one.
    	if (loaded) {
	    	setMenuItemEnabled(next, viewPager.getCurrentItem() + 1 < viewPager.getAdapter().getCount());
	    	setMenuItemEnabled(prev, viewPager.getCurrentItem() > 0);
    	} else {
    		setMenuItemEnabled(next, false);
    		setMenuItemEnabled(prev, false);
    	}
    	// The three config items are recomputed on every call so they follow whichever fragment is
    	// current.
    	setMenuItemEnabled(includeExclude, isIncludeExcludeEnabled());
    	setMenuItemEnabled(configX, isConfigXEnabled());
    	setMenuItemEnabled(rescale, isRescaleEnabled());
    }
    
    /** pager adapter that keeps track of the currently displayed view fragment */
    abstract class ViewsCollectionPagerAdapter extends FragmentStatePagerAdapter {
    	private ReportViewFragment currentView;
    	
    	protected ViewsCollectionPagerAdapter(FragmentManager fm) {
    		super(fm);
    	}
    	
    	@Override
    	public void setPrimaryItem(ViewGroup container, int position, Object object) {
    		super.setPrimaryItem(container, position, object);
    		// The pager calls this when a page becomes primary, and the cast requires every page
    		// fragment to be a ReportViewFragment. Until the first call, getCurrentFragment
    		// returns null.
    		currentView = (ReportViewFragment) object;
    	}
    	
    	public ReportViewFragment getCurrentFragment() {
    		return currentView;
    	}
    }
    
    /** whether "Include / Exclude" is allowed by the current view */
    private boolean isIncludeExcludeEnabled() {
    	// All three conditions must hold before the fragment is asked; otherwise the result is
    	// false.
    	return loaded && pagerAdapter != null && pagerAdapter.getCurrentFragment() != null ? 
    		pagerAdapter.getCurrentFragment().hasIncludeExclude() : false;
    }
    
    /** whether "Config X" is available, i.e. the current view is a chart with X axis config */
    private boolean isConfigXEnabled() {
    	// instanceof is false for null, so this one test covers both a missing current fragment
    	// and a view that is not a chart.
    	return loaded && pagerAdapter != null && pagerAdapter.getCurrentFragment() instanceof ChartViewFragment ? 
        		((ChartViewFragment) pagerAdapter.getCurrentFragment()).hasXAxisConfig() : false;
    }
    
    /** whether "Rescale" is available, i.e. the current view is a chart that can be rescaled */
    private boolean isRescaleEnabled() {
    	return loaded && pagerAdapter != null && pagerAdapter.getCurrentFragment() instanceof ChartViewFragment ? 
        		((ChartViewFragment) pagerAdapter.getCurrentFragment()).hasRescale() : false;
    }
    
    /**
     * Each item's initial enabled state is set right after it is added, using the same checks as
     * setPagerButtonsState.
     */
    protected void buildConfigMenuItems(Menu menu) {
    	// Include / Exclude
	    includeExclude = menu.add(R.string.menu_include_exclude).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
				final ReportViewFragment view = pagerAdapter.getCurrentFragment();
				// Rescale settings are passed only when the current view is a chart that supports
				// rescaling; otherwise the dialog gets null.
				RescaleSettings rescaleSettings = view instanceof ChartViewFragment && ((ChartViewFragment) view).hasRescale() ?
						((ChartViewFragment) view).getRescaleSettings() : null;
				// The view is captured as final, so the Runnable updates the fragment that was
				// current when the dialog opened, even if the page changes afterwards.
				new IncludeExcludeDialog(view.getIncludeStatus(), rescaleSettings, new Runnable() {
					@Override
					public void run() {
						view.updateConfig();
					}
				}).show(getSupportFragmentManager(), "include_exclude_dialog");
				return true;
			}
		});
	    setMenuItemEnabled(includeExclude, isIncludeExcludeEnabled());
		
		// Config X
	    configX = menu.add(R.string.menu_config_x).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
				// The click checks the type again and opens nothing if the current page is not a
				// chart.
				if (pagerAdapter.getCurrentFragment() instanceof ChartViewFragment) {
					final ChartViewFragment chartView = (ChartViewFragment) pagerAdapter.getCurrentFragment();
					new ConfigXDialog(chartView.getConfigX(), chartView.hasRescale() ? chartView.getRescaleSettings() : null, new Runnable() {
						@Override
						public void run() {
							chartView.updateConfig();
						}
					}).show(getSupportFragmentManager(), "config_x_dialog");
				}
				return true;
			}
		});
	    setMenuItemEnabled(configX, isConfigXEnabled());
	    
	    // Rescale
	    rescale = menu.add(R.string.menu_rescale).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
				if (pagerAdapter.getCurrentFragment() instanceof ChartViewFragment) {
					final ChartViewFragment chartView = (ChartViewFragment) pagerAdapter.getCurrentFragment();
					new RescaleDialog(chartView.getRescaleSettings(), new Runnable() {
						@Override
						public void run() {
							chartView.updateConfig();
						}
					}).show(getSupportFragmentManager(), "rescale_dialog");
				}
				return true;
			}
		});
	    setMenuItemEnabled(rescale, isRescaleEnabled());
    }
    
    /**
     * Lets content changes refresh all five item states, since a changed view may now allow or
     * forbid config actions.
     */
    public void onJsonContentChanged() {
    	setPagerButtonsState();
    }
}
