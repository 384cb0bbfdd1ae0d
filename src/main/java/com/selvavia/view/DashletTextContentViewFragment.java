/*
 * Shows a dashlet's plain text by wrapping it in a minimal HTML page and loading it into a web
 * view that is neither clickable nor focusable. The text is kept in the saved instance state, so a
 * fragment re-created through the no-argument constructor restores it in onCreate before
 * createView uses it.
 */
package com.selvavia.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.selvavia.view.report.ReportViewFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Simple view for showing plain text dashlets. */
public class DashletTextContentViewFragment extends ReportViewFragment {

	private String text;

	private static final String HTML_HEADER = "<html><head><meta name=\"viewport\" content=\"width=device-width height=device-height user-scalable=no\" /></head><body>";

	/**
	 * The content div fills the page, and the text goes between HTML_START and HTML_END as is, so
	 * any HTML markup in it is rendered as markup.
	 */
	private static final String HTML_START = HTML_HEADER
			+ "<div id=\"content\" style=\"width: 100%; height: 100%;\">";

	private static final String HTML_END = "</div></body></html>";

	/** For the system's re-creation; the text comes back from the saved state. */
	public DashletTextContentViewFragment() {
	}

	public DashletTextContentViewFragment(String text) {
		this.text = text;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			text = savedInstanceState.getString("text");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("text", text);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(container.getContext());
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.setClickable(false);
		webView.setFocusable(false);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		try {
			// URLEncoder turns spaces into '+' and a literal '+' into %2B, so replacing '+'
			// restores only the spaces: "a b+c" becomes "a+b%2Bc", then "a b%2Bc".
			webView.loadData(URLEncoder.encode(HTML_START + text + HTML_END, "UTF-8").replaceAll("\\+", " "),
					"text/html; charset=UTF-8", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected;
			// the view would be returned without content.
			Log.e("VIEW", "Failed to load text view content", e);
		}
		// Posted, as the content is added to the view switcher only after this returns.
		webView.post(new Runnable() {
			@Override
			public void run() {
				hideProgressBar();
			}
		});
		return webView;
	}
}
