package com.selvavia.view.report.table;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * A view group that allows placing child views in fixed positions on a grid.
 *
 */
public class TilesLayout extends ViewGroup {

    /**
     * Layout parameters for child views.
     *
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * The rectangle representing the view's position.
         */
        public final Rect rect;
        /**
         * If true, the view's width will be resized to the parent width when the parent is resized.
         */
        public boolean resizeToParentWidth;
        /**
         * If true, the view's height will be resized to the parent height when the parent is resized.
         */
        public boolean resizeToParentHeight;

        /**
         * The base width and height come from the rectangle's size, and the rectangle itself is
         * kept for the child's position in onLayout.
         */
        public LayoutParams(Rect rect) {
            super(rect.width(), rect.height());
            this.rect = rect;
        }

        public LayoutParams resizeToParentWidth() {
            resizeToParentWidth = true;
            return this;
        }

        public LayoutParams resizeToParentHeight() {
            resizeToParentHeight = true;
            return this;
        }
    }

    /**
     * The tile views, indexed by their position (so we know if we're already using a tile position).
     */
    private Map<XYCoord, View> tiles = new HashMap<>();

    /**
     * The laid out width.
     */
    private int width;
    /**
     * The laid out height.
     */
    private int height;

    public TilesLayout(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed at their own rectangle's coordinates within this view, whatever
        // bounds are passed in. Children that are GONE are skipped here and in onMeasure.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // When a resize flag is set, the parent size replaces the right or bottom edge,
                // not the width or height. For example, left 40 with a laid out width of 500 spans
                // 40 to 500.
                child.layout(lp.rect.left, lp.rect.top, lp.resizeToParentWidth ? width : lp.rect.right, lp.resizeToParentHeight ? height : lp.rect.bottom);
            }
        }
    }

    /**
     * Returns whether this layout already has a tile at the given position in the grid.
     *
     * @param coord the position to check for
     * @return <tt>true</tt> if a tile exists at the given position
     */
    public boolean isHasTileAt(XYCoord coord) {
        return tiles.containsKey(coord);
    }

    /**
     * Adds a tile to the grid.
     *
     * @param view  the view to add
     * @param coord the position to add the view at
     * @param rect  the layout rectangle for the view
     */
    public void addTile(View view, XYCoord coord, Rect rect) {
        super.addView(view, new LayoutParams(rect));
        // If the coordinate is already used, only the map entry is replaced, and the earlier view
        // is still a child.
        tiles.put(coord, view);
    }

    /**
     * Adds a tile to the grid.
     * The tile's width will automatically match the width of this ViewGroup.
     *
     * @param view  the view to add
     * @param coord the position to add the view at
     * @param rect  the layout rectangle for the view
     */
    public void addTileResizableWidth(View view, XYCoord coord, Rect rect) {
        super.addView(view, new LayoutParams(rect).resizeToParentWidth());
        tiles.put(coord, view);
    }

    /**
     * Adds a tile to the grid.
     * The tile's height will automatically match the height of this ViewGroup.
     *
     * @param view  the view to add
     * @param coord the position to add the view at
     * @param rect  the layout rectangle for the view
     */
    public void addTileResizableHeight(View view, XYCoord coord, Rect rect) {
        super.addView(view, new LayoutParams(rect).resizeToParentHeight());
        tiles.put(coord, view);
    }

    /**
     * Removes the tile at the given position.
     *
     * @param coord the position to remove
     */
    public void removeTileAt(XYCoord coord) {
        View view = tiles.remove(coord);
        if (view != null) {
            removeView(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are not used. Each child is measured at exactly its fixed or
        // parent-matching size, and this view reports the size last given to setSize.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int width = lp.resizeToParentWidth ? this.width : lp.width;
                int height = lp.resizeToParentHeight ? this.height : lp.height;
                measure(child, width, height);
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Manually measures a child view with specified width and height.
     *
     * @param child  the view to measure
     * @param width  the width to use
     * @param height the height to use
     */
    private void measure(View child, int width, int height) {
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        child.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the explicit size of the view.
     *
     * @param width  the view's width
     * @param height the view's height
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        onMeasure(width, height);
    }

}
