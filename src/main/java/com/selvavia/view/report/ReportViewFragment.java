package com.selvavia.view.report;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.selvavia.R;
import com.selvavia.util.ParcelableJSONObject;
import com.selvavia.view.report.chart.IncludeExcludeHandler;
import com.selvavia.view.report.chart.IncludeExcludeNone;
import com.selvavia.view.report.chart.IncludeStatus;

import java.util.Map;

import org.apache.tapestry5.json.JSONObject;

/**
 * Abstract fragment class representing a view, either chart or unavailable.
 * 
 */
public abstract class ReportViewFragment extends Fragment {

	/**
	 * Read from the "view" argument in onAttach. The date and time checks below need it set.
	 */
	protected JSONObject view;

	/**
	 * Starts as a handler without configuration, so hasIncludeExclude and getIncludeStatus work
	 * before a subclass replaces it.
	 */
	protected IncludeExcludeHandler includeExcludeHandler = new IncludeExcludeNone(
			"");
	private ViewSwitcher viewSwitcher;
	private boolean visible;

	/**
	 * Final so subclasses provide content only through createView. The progress bar is always
	 * child 0 and the content child 1.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reset so a recreated view starts on the progress bar again.
		visible = false;
		Context context = getActivity().getBaseContext();
		
		// A view switcher is needed here so that the progressBar and the real view
		// can be showed at the same position.
		viewSwitcher = new ViewSwitcher(context);

		// A relative layout is needed here to align the child (in this case one
		// ViewSwitcher) to the middle of the frame (or the screen)
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(Color.WHITE);
		layout.setGravity(Gravity.CENTER);
		layout.addView(viewSwitcher);
		
		// Add the progressBar first so it is the first view to show.
		viewSwitcher.addView(createProgressBar(inflater));
		// add the real content for the ChartViewPager
		viewSwitcher.addView(createView(inflater, container, savedInstanceState));

		return layout;
	}
	
	protected View createProgressBar(LayoutInflater inflater) {
		return inflater.inflate(R.layout.progress_bar_layout,
				null);
	}
	
	/**
	 * Switches from the progress bar to the content at most once per created view. It runs on the
	 * UI thread, so it may be called from any thread. A response that arrives after a reload
	 * replaced this fragment finds no activity and has nothing left to show.
	 */
	protected void hideProgressBar() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// viewSwitcher.showNext() will break the whole Layout when
				// there is more then two child-views. But here will only be
				// two views so it's ok.
				// However, if later more views will added just make sure you
				// prevent a showNext() call when it's not intended.
				if (!visible) {
					viewSwitcher.showNext();
					// Once the content shows, the switcher wraps its width and fills the height.
					viewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(
							WebView.LayoutParams.WRAP_CONTENT,
							WebView.LayoutParams.MATCH_PARENT));
					visible = true;
				}
			}
		});
	}

	/**
	 * Creates the actual view that will be added to the pager. This method
	 * replaces the normal {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} and is called by it.
	 */
	protected abstract View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState);

	/**
	 * Applies the current configuration to the view.
	 */
	public void updateConfig() {
	}

	/**
	 * Check if this View has an excludes-Config
	 */
	public boolean hasIncludeExclude() {
		return includeExcludeHandler.hasConfig();
	}

	/**
	 * Returns whether the view's date time interval is supported
	 */
	public boolean isDateTimeIntervalSupported() {
		return isDateIntervalSupported() || isTimeIntervalSupported();
	}
	
	/**
	 * Returns whether the view's date interval is supported
	 */
	public boolean isDateIntervalSupported() {
		// False when dateTimeDefinition is absent or not an object.
		return view.has("dateTimeDefinition")
				&& (view.get("dateTimeDefinition") instanceof JSONObject) ? view
				.getJSONObject("dateTimeDefinition").getBoolean("dateSupported")
				: false;
	}

	/**
	 * Returns whether the view's time interval is supported
	 */
	public boolean isTimeIntervalSupported() {
		return view.has("dateTimeDefinition")
				&& (view.get("dateTimeDefinition") instanceof JSONObject) ? view
				.getJSONObject("dateTimeDefinition").getBoolean("timeSupported")
				: false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Requires a "view" argument holding a ParcelableJSONObject.
		view = ((ParcelableJSONObject) getArguments().getParcelable("view"))
				.get();
	}

	@SuppressWarnings("unchecked")
	public Map<String, IncludeStatus> getIncludeStatus() {
		// Unchecked cast; relies on the handler's configuration being this map.
		return (Map<String, IncludeStatus>) includeExcludeHandler.getConfig();
	}

}
