/*
 * Shows a bundled HTML page in a WebView explaining that a view is unavailable, with a link that
 * opens the report and dashboard detail pages in a browser. The two ids come from the constructor
 * or, after re-creation, from the saved state. The page gets its localized text through three
 * JavaScript objects. When the page finishes loading, the progress bar from ReportViewFragment is
 * swapped for the page.
 */
package com.selvavia.view.report;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.selvavia.R;
import com.selvavia.net.OAuthInfo;
import com.selvavia.util.Holder;

/**
 * An unwrapped view for a fragment. Shows an HTML page explaining why the view
 * is unavailable.
 * 
 */
public class UnavailableViewFragment extends ReportViewFragment {

	private String reportId;
	private String dashboardId;

	private WebView webView;

	/** For the system's re-creation; the ids come back from the saved state. */
	public UnavailableViewFragment() {
	}

	public UnavailableViewFragment(String reportId, String dashboardId) {
		this.reportId = reportId;
		this.dashboardId = dashboardId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a re-created fragment has saved state; otherwise the ids from the constructor stay.
		if (savedInstanceState != null) {
			reportId = savedInstanceState.getString("reportId");
			dashboardId = savedInstanceState.getString("dashboardId");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("reportId", reportId);
		outState.putString("dashboardId", dashboardId);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		webView = new WebView(container.getContext());
		webView.getSettings().setSupportZoom(false);
		webView.setFocusable(false);

		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// Sends the page's console messages to the debug log and returns true, so they count as
		// handled.
		webView.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("Unavailable",
						cm.message() + " -- From line " + cm.lineNumber()
								+ " of " + cm.sourceId());
				return true;
			}
		});

		// JavaScript must be on for the page to read the "before", "link" and "after" objects
		// registered below, each a Holder around one string resource.
		webView.getSettings().setJavaScriptEnabled(true);

		webView.addJavascriptInterface(new Holder(getString(R.string.view_unavailable_before)),
				"before");
		webView.addJavascriptInterface(new Holder(getString(R.string.view_unavailable_link)),
				"link");
		webView.addJavascriptInterface(new Holder(getString(R.string.view_unavailable_after)),
				"after");
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// Only selvavia:open does something. It opens the report and/or dashboard detail
				// page in a browser, each only when its id is non-empty. Every URL returns true,
				// so the WebView never navigates away from the page.
				if ("selvavia:open".equals(url)) {
					if (!reportId.equals("")) {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(OAuthInfo.get()
										.getReportDetailURL(reportId)));
						startActivity(browserIntent);
					}
					
					if (!dashboardId.equals("")) {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(OAuthInfo.get()
										.getDashboardDetailURL(dashboardId)));
						startActivity(browserIntent);
					}
				}
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Swaps the progress bar for the page; hideProgressBar ignores repeat calls and
				// does nothing once the fragment has no activity.
				hideProgressBar();
			}
		});

		// load the actual HTML file
		webView.loadUrl("file:///android_asset/Unavailable.html");

		return webView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The WebView is created in createView, so it is released here together with the fragment.
		webView.destroy();
	}
}
