/*
 * Extends the horizontal scroll view to pass each scroll change, with its new and old offsets, to
 * at most one listener.
 */
package com.selvavia.view;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * A {@link HorizontalScrollView} that tells a listener when it scrolls.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

	/** Listener of the scroll changes. */
	public interface HorizontalScrollViewListener {
		void onScrollChanged(HorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	/**
	 * Holds one listener at a time; setting another replaces it, and null stops the calls.
	 */
	private HorizontalScrollViewListener scrollViewListener;

	public ObservableHorizontalScrollView(Context context) {
		super(context);
	}

	public void setScrollViewListener(HorizontalScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// The view passes itself along, so one listener can tell apart several scroll views it
		// watches.
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
