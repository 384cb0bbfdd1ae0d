/*
 * Extends the vertical scroll view to pass each scroll change, with its new and old offsets, to at
 * most one listener.
 */
package com.selvavia.view;

import android.content.Context;
import android.widget.ScrollView;

/**
 * A {@link ScrollView} that tells a listener when it scrolls.
 */
public class ObservableScrollView extends ScrollView {

	/** Listener of the scroll changes. */
	public interface ScrollViewListener {
		void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	/**
	 * Holds one listener at a time; setting another replaces it, and null stops the calls.
	 */
	private ScrollViewListener scrollViewListener;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// The view passes itself along, so one listener can tell apart several views it watches.
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
