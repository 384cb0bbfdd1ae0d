/*
 * Builds a WebView that shows HTML text fetched through the loader. createView sets up the
 * WebView, starts the loader's request and returns the still-empty view at once. When the request
 * succeeds, the callback wraps the response's "content" field in a fixed HTML shell, encodes it,
 * loads it into that same WebView and then hides the fragment's progress bar.
 */
package com.selvavia.view.report.text;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.selvavia.loader.TextContentViewLoader;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ToastingResponseHandler;
import com.selvavia.util.Utilities;
import com.selvavia.view.report.ReportViewFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Fragment displaying a text view in the platform's {@link WebView}.
 * 
 */
public class TextContentViewFragment extends ReportViewFragment {

	/**
	 * OPEN and CLOSE surround the fetched content; the viewport meta turns off user scaling, and
	 * the content div fills the whole body.
	 */
	private static final String OPEN = "<html><head>" +
			"<meta name=\"viewport\" content=\"width=device-width " +
			"height=device-height user-scalable=no\" />" +
			"</head><body><div id=\"content\" " +
			"style=\"width: 100%; height: 100%;\">";
	private static final String CLOSE = "</div></body></html>";

	/**
	 * The {@link TextContentViewLoader} used to load the report content.
	 */
	private final TextContentViewLoader textViewLoader;

	/**
	 * Creates a new fragment wrapping the given loader used to load the report.
	 * 
	 * @param textViewLoader
	 *            the text loader
	 */
	public TextContentViewFragment(TextContentViewLoader textViewLoader) {
		this.textViewLoader = textViewLoader;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		long start = System.currentTimeMillis();
		final WebView webView = new WebView(container.getContext());
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setSupportZoom(false);
        webView.setClickable(false);
		webView.setFocusable(false);
		webView.setLayoutParams(new LinearLayout
				.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		this.textViewLoader.loadTextContent(new ToastingResponseHandler() {

			@Override
			protected Activity getActivity() {
				// Looks up the fragment's activity when the handler asks for it, not when the
				// handler is built.
				return TextContentViewFragment.this.getActivity();
			}

			@Override
			public void onSuccess(RequestResponse response) {
				String data;
				try {
					data = response.getAsJSON().getString("content");
					
					// URLEncoder writes spaces as '+', which loadData's percent-decoding leaves as
					// literal plus signs, so they are turned back into spaces first.
					data = URLEncoder.encode(OPEN + data + CLOSE, "UTF-8").replaceAll("\\+", " ");
					webView.loadData(data, "text/html; charset=UTF-8", "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e("VIEW", "Failed to load text view content", e);
				}

				// Runs after both a successful load and an encoding failure, so the progress bar
				// is hidden in either case.
				TextContentViewFragment.this.hideProgressBar();
			}
		});
		// The time logged covers only building the view, not the content load, which finishes
		// later in the callback.
		Utilities.logTime(getClass(), "onCreateView()", start);
		return webView;
	}
}
