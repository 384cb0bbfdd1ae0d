package com.selvavia.view.report.kpi;


import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.selvavia.activity.ViewDisplayingActivity;
import com.selvavia.loader.KPIContentViewLoader;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ToastingResponseHandler;
import com.selvavia.ui.view.TriggeringWebView;
import com.selvavia.util.Holder;
import com.selvavia.util.Utilities;
import com.selvavia.view.report.ReportViewFragment;
import com.selvavia.view.report.chart.IncludeExcludeHandler;

import java.text.NumberFormat;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Fragment showing a KPI report. This is displayed in a {@link WebView}.
 */
public class KPIViewFragment extends ReportViewFragment {

	/** WebView displaying the report. */
	private WebView webView;
	/** Holder used to exchange data between Android and the HTML page. */
	private final Holder holder = new Holder();
	/** Loads the KPI content. */
	private final KPIContentViewLoader kpiContentViewLoader;

	/**
	 * Creates a new instance.
	 * 
	 * @param kpiContentViewLoader loads the KPI content
	 */
	public KPIViewFragment(final KPIContentViewLoader kpiContentViewLoader) {
		this.kpiContentViewLoader = kpiContentViewLoader;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final long start = System.currentTimeMillis();

		webView = new TriggeringWebView(container.getContext(), "KPI") {

			@Override
			protected void trigger() {
				kpiContentViewLoader.loadKPIContent(new ToastingResponseHandler() {

					@Override
					protected Activity getActivity() {
						return KPIViewFragment.this.getActivity();
					}

					@Override
					public void onSuccess(RequestResponse response) {
						// The handler keeps this response JSON, so updateConfig can later reapply
						// include/exclude to it.
						includeExcludeHandler = IncludeExcludeHandler.buildHandler(response.getAsString());
						loadContent(response.getAsString());
						// The menu enables Include/Exclude once the handler is known.
						if (getActivity() instanceof ViewDisplayingActivity) {
							((ViewDisplayingActivity) getActivity()).onJsonContentChanged();
						}
					}

					@Override
					protected void customOnException() {
						hideProgressBar();
					}
				});
			}

			@Override
			protected void afterOnPageFinished() {
				hideProgressBar();
			}
		};

		// Registered before the page loads so the page can reach it as "holder".
		webView.addJavascriptInterface(holder, "holder");
		webView.setFocusable(false);
		webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl("file:///android_asset/KPI.html");

		Utilities.logTime(getClass(), "onCreateView()", start);
		return webView;
	}

	/**
	 * Loads the content to be displayed in the WebView.
	 * 
	 * @param rawJson raw report JSON
	 */
	private void loadContent(String rawJson) {
		StringBuilder contentBuilder = new StringBuilder();
		contentBuilder.append("<div>");
		JSONArray values = new JSONObject(rawJson).getJSONArray("values");
		// Each value becomes a kpiEntry div holding the number and its caption.
		for (int i = 0; i < values.length(); i++) {
			JSONObject value = values.getJSONObject(i);
			// Every text field is HTML-encoded because it goes into markup or a single-quoted
			// attribute; TextUtils.htmlEncode also encodes quotes.
			String style = htmlEncode((String) value.opt("style"));
			// The casts assume string values; a value of another JSON type throws
			// ClassCastException.
			String numberValue = htmlEncode((String) value.opt("numberValue"));
			// Percent is optional; null means no percent span is added.
			Double percent = value.has("percent") ? value.getDouble("percent") : null;
			String caption = htmlEncode((String) value.opt("caption"));
			String symbolValue = htmlEncode((String) value.opt("symbolValue"));
			String size = htmlEncode((String) value.opt("size"));

			// A missing size adds no extra class.
			contentBuilder.append("<div class='kpiEntry " + (size == null ? "" : size) + "'>");
			contentBuilder.append(String.format("<div class='kpiEntryValue' style='%s'>", style));

			if (symbolValue != null) {
				contentBuilder.append(String.format("<span>%s</span>", symbolValue));
			}

			contentBuilder.append(numberValue);

			if (percent != null) {
				// The default locale is used with at most two fraction digits: 12.3456 becomes "
				// 12.35%".
				NumberFormat numberFormat = NumberFormat.getInstance();
				numberFormat.setMaximumFractionDigits(2);
				contentBuilder.append(String.format("<span class='percent'> %s%%</span>", numberFormat.format(percent)));
			}
			contentBuilder.append("</div>");

			contentBuilder.append("<div class='kpiEntryCaption'>");
			contentBuilder.append(caption);
			contentBuilder.append("</div>");
			contentBuilder.append("</div>");
		}
		contentBuilder.append("</div>");

		// The HTML goes through the holder interface; the URL only tells the page to run
		// initFromHolder and read it.
		holder.value = new JSONObject("content", contentBuilder.toString()).toCompactString();
		webView.loadUrl("javascript:initFromHolder()");
	}

	/**
	 * Encodes the given text for use in HTML content or attributes.
	 * 
	 * @param text the text to encode, may be <tt>null</tt>
	 * @return the encoded text, or <tt>null</tt> if the text was <tt>null</tt>
	 */
	private static String htmlEncode(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		webView.destroy();
	}

	@Override
	public void updateConfig() {
		// Reapplies the current include/exclude config to the last loaded response and rebuilds
		// the content.
		loadContent(includeExcludeHandler.apply());
	}
}
