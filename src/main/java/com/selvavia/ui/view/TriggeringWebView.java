package com.selvavia.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvavia.util.Utilities;

/** Custom webview that has a client set to call a {@link #trigger()} when a
 * message is received. */
public abstract class TriggeringWebView extends WebView {

	private OnClickListener onClickListener;

	/**
	 * Initialises the web view with a client that will call {@link #trigger()} and
	 * {@link #afterOnPageFinished()}.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public TriggeringWebView(Context context, final String tag) {
		super(context);
		long start = System.currentTimeMillis();
		getSettings().setSupportZoom(false);
		getSettings().setJavaScriptEnabled(true);
		// setLayerType exists only from Honeycomb, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// The object is exposed to page script under the name "trigger", so script calls
		// trigger.trigger(); it runs on a web view background thread, not the UI thread.
		addJavascriptInterface(new Object() {
			@JavascriptInterface
			@SuppressWarnings("unused")
			public void trigger() {
				TriggeringWebView.this.trigger();
			}
		}, "trigger");
		setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (onClickListener != null) {
					onClickListener.click(url);
				}
				// Returning true stops navigation: every link goes to the listener instead, and is
				// dropped if none is set.
				return true;
			}

			// If onPageFinished arrives without a prior onPageStarted, the time is measured from 0
			// and always logged as slow.
			private long startClient = 0;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				startClient = System.currentTimeMillis();
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Utilities.logTime(TriggeringWebView.class, "new WebViewClient(" + tag + "): " + url, startClient);
				afterOnPageFinished();
			}

		});
		setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d(tag, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
				// Returning true marks the message handled, so it is only logged under the given
				// tag.
				return true;
			}

		});
		Utilities.logTime(TriggeringWebView.class, tag, start);
	}

	/**
	 * Sets a callback for handling URL clicks. If the registered listener is
	 * <tt>null</tt>, no action will be taken on link click.
	 * 
	 * @param onClickListener an {@link OnClickListener} or <tt>null</tt>
	 */
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/** Triggered when the web view finishes loading page content. */
	protected abstract void afterOnPageFinished();

	/** Triggered by any javascript loaded by the view. */
	protected abstract void trigger();

	/** Interface for handling URL clicks. */
	public interface OnClickListener {

		/** Called when a URL is clicked. */
		void click(String url);
	}

}
