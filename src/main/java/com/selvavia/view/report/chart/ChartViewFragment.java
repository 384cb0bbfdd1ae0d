package com.selvavia.view.report.chart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.selvavia.activity.ViewDisplayingActivity;
import com.selvavia.loader.ChartViewLoader;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ToastingResponseHandler;
import com.selvavia.ui.view.TriggeringWebView;
import com.selvavia.util.Holder;
import com.selvavia.util.Utilities;
import com.selvavia.view.report.ReportViewFragment;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A fragment showing an actual chart.
 * 
 */
public class ChartViewFragment extends ReportViewFragment {

	/** the handler for "excludes" (X axis) */
	private ConfigXHandler configXHandler = new ConfigXNone("");
	/** the handler for "rescale-values" */
	private RescaleHandler rescaleHandler = new RescaleNone("");
	/** the handler that will show a menu for drilldown-configuration */
	private ChartViewDrilldownHandler drilldownHandler;
	/** whether the view is ready */
	private boolean ready;
	/**
	 * This holder is for holding the chart-json for canvas-charts. If those
	 * charts doesn't exist, the holder can just stay Empty
	 */
	private Holder chartJSHolder;
	/** The rawJSON also for canvas-charts */
	private String rawJson;
	/** the WebView to load chart-HTML */
	private WebView webView;
	/** the loader to load the chart for this fragment */
	private final ChartViewLoader chartLoader;

	/**
	 * The loader is used on the first trigger only; later triggers reuse the loaded data.
	 */
	public ChartViewFragment(ChartViewLoader chartLoader) {
		this.chartLoader = chartLoader;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		long before = System.currentTimeMillis();

		webView = new TriggeringWebView(container.getContext(), "Chart") {
			{
				setOnClickListener(new TriggeringWebView.OnClickListener() {
					@Override
					public void click(String url) {
						if (drilldownHandler != null) {
							String[] components = url.split(":");
							if (components.length > 0
									&& "selvavia".equals(components[0])
									&& components[1]
											.startsWith("//drilldown-menu")) {
								drilldownHandler.showDrilldownMenu(splitQuery(url));
							}
						}
					}

					/**
					 * Splits the query into a map of parameters
					 */
					public Map<String, String> splitQuery(String url) {
						try {
							return splitQuery(new URI(url));
						} catch (URISyntaxException e) {
							// A malformed URL is rethrown as an unchecked exception.
							throw new RuntimeException(e);
						}
					}

					/**
					 * Splits the query into a map of parameters
					 */
					public Map<String, String> splitQuery(URI url) {
						// Keeps parameters in URL order. Each pair is split at its first "=" and
						// both sides are URL-decoded as UTF-8, e.g. "a=1&b=x%20y" gives {a=1, b=x
						// y}; a pair without "=" gets an empty value.
						Map<String, String> queryPairs = new LinkedHashMap<String, String>();
						String query = url.getRawQuery();
						String[] pairs = query.split("&");
						for (String pair : pairs) {
							int idx = pair.indexOf("=");
							try {
								queryPairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"),
										URLDecoder.decode(idx < 0 ? "" : pair.substring(idx + 1), "UTF-8"));
							} catch (UnsupportedEncodingException e) {
								// UTF-8 is always available
								throw new RuntimeException(e);
							}
						}
						return queryPairs;
					}
				});
			}

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				// Posted so getWidth and getHeight reflect the finished layout. The page is
				// resized only once the chart is loaded.
				post(new Runnable() {
					@Override
					public void run() {

						if (ready) {
							String resizeJs = "javascript:resizeTo2(" + getWidth() + "," + getHeight() + ")";
							loadUrl(resizeJs);
						}
					}
				});
			}

			public boolean onTouchEvent(MotionEvent event) {
				// On each touch down a scroll change with unchanged positions is reported, before
				// normal touch handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
				}

				return super.onTouchEvent(event);
			}

			@Override
			protected void trigger() {

				// If the chart is not ready... load the data and build handlers...
				if (!ready) {
					// Set before the load starts, so a repeated trigger never starts a second load
					// and only re-runs resizeAndInit.
					ready = true;
					// ...try loading the chart.
					chartLoader.loadChart(new ToastingResponseHandler() {
						@Override
						protected Activity getActivity() {
							return ChartViewFragment.this.getActivity();
						}

						@Override
						public void onSuccess(RequestResponse response) {
							// we have the data
							rawJson = response.getAsString();

							// init all the handlers on this data to handle modifications of this data
							// (include/exclude is also a modification)
							includeExcludeHandler = IncludeExcludeHandler.buildHandler(rawJson);
							// All handlers are rebuilt from the same fresh data, replacing the
							// defaults that report no configuration.
							configXHandler = ConfigXHandler.buildHandler(rawJson);
							rescaleHandler = RescaleHandler.buildHandler(rawJson);

							// put the data in the holder
							chartJSHolder.value = rawJson;

							// The holder already carries the data when resizeAndInit runs, so the
							// page can read it from "holder".
							webView.post(new Runnable() {
								@Override
								public void run() {
									// Checked inside the posted task since the WebView may be
									// cleared before it runs.
									if (webView != null) {
										webView.loadUrl("javascript:resizeAndInit()");
									}
								}
							});
							
							// notify the activity the JSON data has changed
							Activity activity = getActivity();
							// Only a ViewDisplayingActivity is told the JSON changed.
							if (activity instanceof ViewDisplayingActivity) {
								((ViewDisplayingActivity) activity).onJsonContentChanged();
							}
						}
					});
				} else {
					webView.post(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("javascript:resizeAndInit()");
						}
					});
				}
			}

			@Override
			protected void afterOnPageFinished() {
				hideProgressBar();
			}
		};

		webView.setFocusable(false);
		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// Registered before the page loads so its script can reach "holder" from the start.
		webView.addJavascriptInterface(chartJSHolder = new Holder(), "holder");

		// load the actual HTML file
		webView.loadUrl(getFileUrl());
		webView.setTag("ChartWebView");
		Utilities.logTime(getClass(), "onCreateView()", before);
		return webView;
	}

	/**
	 * Gets the canvas or svg page, depending on platform version.
	 */
	private String getFileUrl() {
		// Devices before Honeycomb get the canvas page, all later ones the SVG page.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? "file:///android_asset/chart-canvas.html"
				: "file:///android_asset/chart-svg.html";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		webView.destroy();
	}

	/**
	 * Returns whether this view has an X axis configuration (such as excludes).
	 */
	public boolean hasXAxisConfig() {
		// False until the chart data is loaded, since the default handler has no configuration.
		return configXHandler.hasConfig();
	}

	/**
	 * Returns whether the chart supports a rescale on the data
	 */
	public boolean hasRescale() {
		return rescaleHandler.hasConfig();
	}

	/**
	 * Returns the status of the view as configured in the X include/exclude.
	 */
	public Map<String, IncludeStatus> getConfigX() {
		return configXHandler.getConfig();
	}

	/**
	 * Returns the settings as configured int the rescale.
	 */
	public RescaleSettings getRescaleSettings() {
		return rescaleHandler.getConfig();
	}

	/**
	 * Applies include status to the JSON and updates the view.
	 */
	@Override
	public void updateConfig() {
		// Does nothing before the chart data arrives. Each handler transforms the previous one's
		// output: include/exclude first, then the X axis, then rescale.
		if (rawJson != null) {
			// get the elements to be included from the configuration 1st of include/exclude, 2nd of X-handler, 3rd of the rescale-handler
			chartJSHolder.value = rescaleHandler.apply(configXHandler
					.apply(includeExcludeHandler.apply()));

			webView.loadUrl(getFileUrl());
		}
	}

	public void setDrilldownHandler(ChartViewDrilldownHandler drilldownHandler) {
		this.drilldownHandler = drilldownHandler;
	}
}
