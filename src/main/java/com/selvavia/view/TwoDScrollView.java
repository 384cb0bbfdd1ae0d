/*
 * Scrolls a single child in both directions by following the finger. The child is measured without
 * limits so it keeps its full size, scrollTo clamps offsets to the child's size less this view's
 * size, and the touch handlers turn finger movement into scrollBy calls. Touches reach the child
 * until a move passes the touch slop; after that this view intercepts them and drags.
 */
package com.selvavia.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A view holding one child that can be scrolled both horizontally and vertically by dragging.
 * The scroll range is the child's size less the size this view is laid out at, which may be
 * smaller than the size it was measured at.
 */
public class TwoDScrollView extends FrameLayout {

	/** Listener of the scroll changes. */
	public interface ScrollViewListener {
		void onScrollChanged(TwoDScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener scrollViewListener;
	/**
	 * The distance in pixels a finger may move before the touch counts as a drag.
	 */
	private final int touchSlop;
	/**
	 * Position of the last event handled, shared by both touch handlers so a drag goes on from
	 * where interception took over.
	 */
	private float lastX, lastY;
	private boolean dragging;

	public TwoDScrollView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		// Unspecified specs let the child take its own desired size in both directions, which can
		// exceed this view; the parent specs are ignored.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		// FrameLayout measures its children through this method, so routing it to measureChild
		// keeps the unlimited measure and drops margins.
		measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	@Override
	public void scrollTo(int x, int y) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			// With a 1000-pixel-wide child in a 400-pixel view, x may range from 0 to 600, so 700
			// becomes 600 and -5 becomes 0; a child narrower than the view always clamps to 0.
			x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
			y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
			// Offsets that did not change are skipped, so dragging against an edge reports no
			// scroll change.
			if (x != getScrollX() || y != getScrollY()) {
				super.scrollTo(x, y);
			}
		}
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			lastY = ev.getY();
			dragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// lastX and lastY stay at the down point here, so interception starts once either axis
			// moves past the slop from it, e.g. 9 pixels with a slop of 8; until then taps reach
			// the child.
			dragging = Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// The offset moves opposite to the finger, so dragging left by 20 pixels scrolls 20 to
			// the right, then scrollTo clamps it.
			scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
			lastX = ev.getX();
			lastY = ev.getY();
			return true;
		default:
			// Up, cancel and any other action end the drag, so the next gesture starts with
			// interception off.
			dragging = false;
			return true;
		}
	}
}
