package com.selvavia.view.report.table;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.selvavia.loader.TableViewLoader;
import com.selvavia.loader.obj.FromTo;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ToastingResponseHandler;
import com.selvavia.ui.view.TriggeringWebView;
import com.selvavia.util.Holder;
import com.selvavia.view.ObservableHorizontalScrollView;
import com.selvavia.view.ObservableScrollView;
import com.selvavia.view.TwoDScrollView;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tapestry5.json.JSONObject;

/**
 * Shows a table in four panes: a fixed top-left corner, a top header that scrolls horizontally, a
 * left header that scrolls vertically, and data that scrolls both ways. Content comes in WebView
 * tiles of 20 columns by 100 rows, fetched when a tile falls in view.
 */
@SuppressLint({ "SetJavaScriptEnabled", "ViewConstructor" })
public abstract class TableViewLayout extends ViewGroup {
	private static final String CLASSNAME = TableViewLayout.class.getSimpleName();

	/** The border, in PIXELS, on the left or top in tiles */
	private static final int PIXELS_BORDER = 1;
	/** The number of columns in each tile. */
	private static final int COLUMNS_PER_TILE = 20;
	/** The number of rows in each tile. */
	private static final int ROWS_PER_TILE = 100;
	/** The scroll distance in the X direction, in pixels, after which the tiles are refreshed. */
	private static final int SCROLL_BRICK_WIDTH = 50;
	/** The scroll distance in the Y direction, in pixels, after which the tiles are refreshed. */
	private static final int SCROLL_BRICK_HEIGHT = 50;

	private final Activity activity;
	private final TableViewLoader tableViewLoader;
	private final String tableId;

	private int topHeaderRowsCount;
	private int leftHeaderColumnsCount;
	private int rowsCount;
	private int columnsCount;

	private final View topLeftHeader;
	private final ObservableHorizontalScrollView topHeader;
	private final ObservableScrollView leftHeader;
	private final TwoDScrollView data;

	private TilesLayout topHeaderTiles;
	private TilesLayout leftHeaderTiles;
	private TilesLayout dataTiles;

	private final Rect topLeftRect = new Rect();
	private final Rect topRect = new Rect();
	private final Rect leftRect = new Rect();
	private final Rect dataRect = new Rect();

	private final Rect dataScrollRect = new Rect();

	private boolean topHeaderComplete; // are top header tiles complete
	private boolean leftHeaderComplete;
	private boolean dataComplete;
	
	// TODO hardcoded
	private Point splitPoint = new Point(20, 20);

	// these are the number of pixels for a single data column/row
	private int pixelsPerColumn = 130; // scaled by the display density
	private int pixelsPerRow = 30; // scaled by the display density

	private int scrollPosX = -1;
	private int scrollPosY = -1;

	private TableViewDrilldownHandler drilldownHandler;

	private final Runnable runTiles = new Runnable() {
		@Override
		public void run() {
			tiles();
		}
	};

	@SuppressWarnings("Convert2Diamond")
	public TableViewLayout(final Activity activity, TableViewLoader tableViewLoader) {
		super(activity);

		this.activity = activity;
		this.tableViewLoader = tableViewLoader;
		this.tableId = tableViewLoader.getTableId();

		dataComplete = false;
		leftHeaderComplete = false;
		topHeaderComplete = false;
		// All three flags are false here, so the layout starts INVISIBLE until at least one tile
		// of each kind has loaded.
		showTableAtOnce();

		topLeftHeader = new View(activity);
		topHeader = new ObservableHorizontalScrollView(activity);
		leftHeader = new ObservableScrollView(activity);
		data = new TwoDScrollView(activity);

		addView(topLeftHeader);
		addView(topHeader);
		addView(leftHeader);
		addView(data);

		topHeaderTiles = new TilesLayout(activity);
		leftHeaderTiles = new TilesLayout(activity);
		dataTiles = new TilesLayout(activity);
		topHeader.addView(topHeaderTiles);
		leftHeader.addView(leftHeaderTiles);
		data.addView(dataTiles);

		topLeftHeader.setBackgroundColor(Color.parseColor("#C8F0FB"));
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Compound assignment truncates back to int. At density 1.5 this gives 195 px per column
		// and 45 px per row; at 1.33 a column is 172 px.
		pixelsPerColumn *= dm.density;
		pixelsPerRow *= dm.density;

		topHeader.setScrollViewListener(new ObservableHorizontalScrollView.HorizontalScrollViewListener() {
			@Override
			public void onScrollChanged(HorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
				// keep data in scroll with top
				data.scrollTo(x, data.getScrollY());
			}
		});

		leftHeader.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
			@Override
			public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
				// keep data in scroll with left
				data.scrollTo(data.getScrollX(), y);
			}
		});

		data.setScrollViewListener(new TwoDScrollView.ScrollViewListener() {
			@Override
			public void onScrollChanged(TwoDScrollView scrollView, int x, int y, int oldx, int oldy) {
				// keep top and left in scroll with data
				topHeader.scrollTo(x, topHeader.getScrollY());
				leftHeader.scrollTo(leftHeader.getScrollX(), y);

				// Rounds the scroll offset to the nearest 50 px brick, so tiles are recomputed
				// only when the brick changes. For example, x=24 gives (24+25)/50 = 0, and x=25
				// gives 1.
				int xPosition = (int) Math.floor((x + (SCROLL_BRICK_WIDTH / 2)) / (double) SCROLL_BRICK_WIDTH);
				int yPosition = (int) Math.floor((y + (SCROLL_BRICK_HEIGHT / 2)) / (double) SCROLL_BRICK_HEIGHT);
				if (scrollPosX != xPosition || scrollPosY != yPosition) {
					scrollPosX = xPosition;
					scrollPosY = yPosition;
					post(runTiles);
				}
			}
		});

		// load the table dimensions later, once the view is attached
		post(new Runnable() {
			@Override
			public void run() {
				if (tableViewLoader == null) {
					Log.w(CLASSNAME, CLASSNAME + ".this.tableViewLoader is NULL");
				} else {
					tableViewLoader.loadTableView(new ToastingResponseHandler() {
						@Override
						protected Activity getActivity() {
							return activity;
						}

						@Override
						public void onSuccess(RequestResponse response) {
							JSONObject json = response.getAsJSON();
							// requestLayout comes first so the next measure uses the new counts.
							// tiles is posted rather than called, so it runs after this callback
							// returns.
							topHeaderRowsCount = json.getInt("topHeaderRowsCount");
							leftHeaderColumnsCount = json.getInt("leftHeaderColumnsCount");
							rowsCount = json.getInt("rowsCount");
							columnsCount = json.getInt("columnsCount");

							requestLayout();
							post(runTiles);
							afterShowTable();
						}
						@Override
						protected void customOnException() {
							afterOnException();
						}
					});
				}
			}
		});

	}

	protected abstract void afterShowTable();
	protected abstract void afterOnException();

	public Rect getDataScrollRect() {
		int width = data.getWidth();
		int height = data.getHeight();
		int x = data.getScrollX();
		int y = data.getScrollY();
		dataScrollRect.set(x, y, x + width, y + height);
		return dataScrollRect;
	}

	public void addTile(XYCoord coord, Rect tileRect) {
			addDataTile(coord, tileRect);

			// Only the first tile row creates top header tiles. Each one spans the data tile's
			// columns at the full top header height.
			if (topHeaderRowsCount > 0 && coord.y == 0) {
				addTopHeaderTile(coord, new Rect(tileRect.left, 0, tileRect.right, topRect.height()));
			} else if (topHeaderRowsCount == 0) {
				// if table does not have a top header we log it, mark the top header complete
				// and check if the table can be shown
				Log.i(CLASSNAME, "Table '" + tableId + "' does not have top header.");
				// No header tile will ever report success, so the flag has to be set here or the
				// table would stay invisible.
				topHeaderComplete = true;
				showTableAtOnce();
			}

			// Only the first tile column creates left header tiles, spanning the data tile's rows
			// at the full left header width.
			if (leftHeaderColumnsCount > 0 && coord.x == 0) {
				addLeftHeaderTile(coord, new Rect(0, tileRect.top, leftRect.width(), tileRect.bottom));
			} else if (leftHeaderColumnsCount == 0) {
				// if table does not have a left header we log it
				Log.i(CLASSNAME, "Table '" + tableId + "' does not have left header.");
				leftHeaderComplete = true;
				showTableAtOnce();
			}
	}
	
	/**
	 * Check if we should show the table or not after every loading callback.
	 */
	private void showTableAtOnce() {
		// Each flag is set by the first successful tile of its kind. Visibility therefore does not
		// wait for every tile.
		if (leftHeaderComplete && topHeaderComplete && dataComplete) {
			Log.i(CLASSNAME, "Table '" + tableId + "' is complete!");
			setVisibility(View.VISIBLE);
			return;
		}

		Log.i(CLASSNAME, "Cannot show table '" + tableId + "'! [left, top, data] = [" + leftHeaderComplete + ", "
				+ topHeaderComplete + ", " + dataComplete + "]");
		setVisibility(View.INVISIBLE);
	}

	private void addDataTile(final XYCoord coords, Rect tileRect) {
		// A tile already present at these coordinates is kept and not reloaded.
		if (!dataTiles.isHasTileAt(coords)) {
			final Holder holder = new Holder();
			WebView webView = new TriggeringWebView(getContext(), "Table Data") {
				@Override
				protected void trigger() {
					// The end is clamped to the table size, so the last tile is partial. For
					// example, coords.y=2 with rowsCount=250 requests rows 200..250.
					FromTo rows = new FromTo(coords.y * ROWS_PER_TILE, Math.min((coords.y + 1) * ROWS_PER_TILE,
							rowsCount));
					FromTo columns = new FromTo(coords.x * COLUMNS_PER_TILE, Math.min((coords.x + 1) *
							COLUMNS_PER_TILE, columnsCount));

					tableViewLoader.loadTableData(rows, columns, new ToastingResponseHandler() {
						@Override
						protected Activity getActivity() {
							return TableViewLayout.this.activity;
						}

						@Override
						public void onSuccess(RequestResponse response) {
							// The page's initFromHolder() reads holder.value through the "holder"
							// JavaScript interface.
							holder.value = response.getAsString();
							loadUrl("javascript:initFromHolder()");

							dataComplete = true;
							showTableAtOnce();
						}
					});
				}

				protected void afterOnPageFinished() {
					Log.i(CLASSNAME, "afterOnPageFinished('" + tableId + "') - dataComplete = " + dataComplete);
				}
			};

			dataTiles.addTile(webView, coords, tileRect);
			// Objects added with addJavascriptInterface are visible only after the next page load,
			// so they are registered before loadUrl.
			webView.addJavascriptInterface(holder, "holder");
			webView.loadUrl("file:///android_asset/TableData.html");
		}
	}

	@SuppressWarnings("JavadocReference")
	private void addTopHeaderTile(final XYCoord coords, Rect tileRect) {
		if (!topHeaderTiles.isHasTileAt(coords)) {
			final Holder holder = new Holder();
			WebView webView = new TriggeringWebView(getContext(), "Table Top") {
				{
					// Link clicks in header tiles go to drilldownClick.
					this.setOnClickListener(drilldownClick);
				}

				@Override
				protected void trigger() {
					FromTo columns = new FromTo(coords.x * COLUMNS_PER_TILE, Math.min((coords.x + 1) * COLUMNS_PER_TILE,
							columnsCount));
					tableViewLoader.loadTableTopHeader(columns, new ToastingResponseHandler() {
						@Override
						protected Activity getActivity() {
							return TableViewLayout.this.activity;
						}

						@Override
						public void onSuccess(RequestResponse response) {
							holder.value = response.getAsString();
							loadUrl("javascript:initFromHolder()");

							topHeaderComplete = true;
							showTableAtOnce();
						}
					});
				}

				protected void afterOnPageFinished() {
					Log.i(CLASSNAME, "afterOnPageFinished('" + tableId + "') - topHeaderComplete = " + topHeaderComplete);
				}
			};

			topHeaderTiles.addTileResizableHeight(webView, coords, tileRect);
			webView.addJavascriptInterface(holder, "holder");

			webView.addJavascriptInterface(new JavaScriptInterface() {
				@JavascriptInterface
				public void setContentSize(int width, final int height) {
					post(new Runnable() {
						@Override
						public void run() {
							splitPoint = new Point(splitPoint.x, height);
							requestLayout();
						}
					});
				}
			}, "helper");

			webView.loadUrl("file:///android_asset/TableHeaderTop.html");
		}
	}

	/**
	 * @see #addTopHeaderTile(com.selvavia.view.report.table.XYCoord, android.graphics.Rect)
	 */
	private void addLeftHeaderTile(final XYCoord coords, Rect tileRect) {
		if (!leftHeaderTiles.isHasTileAt(coords)) {
			final Holder holder = new Holder();
			WebView webView = new TriggeringWebView(getContext(), "Table Left") {
				{
					this.setOnClickListener(drilldownClick);
				}

				@Override
				protected void trigger() {
					FromTo rows = new FromTo(coords.y * ROWS_PER_TILE, Math.min((coords.y + 1) * ROWS_PER_TILE,
							rowsCount));
					tableViewLoader.loadTableLeftHeader(rows, new ToastingResponseHandler() {
						@Override
						protected Activity getActivity() {
							return TableViewLayout.this.activity;
						}

						@Override
						public void onSuccess(RequestResponse response) {
							holder.value = response.getAsString();
							loadUrl("javascript:initFromHolder()");

							leftHeaderComplete = true;
							showTableAtOnce();
						}
					});
				}

				protected void afterOnPageFinished() {
					Log.i(CLASSNAME, "afterOnPageFinished('" + tableId + "') - leftHeaderComplete = "
							+ leftHeaderComplete);
				}
			};

			leftHeaderTiles.addTileResizableWidth(webView, coords, tileRect);
			webView.addJavascriptInterface(holder, "holder");

			webView.addJavascriptInterface(new JavaScriptInterface() {
				@JavascriptInterface
				public void setContentSize(final int width, int height) {
					post(new Runnable() {
						@Override
						public void run() {
							splitPoint = new Point(width, splitPoint.y);
							requestLayout();
						}
					});
				}
			}, "helper");

			webView.loadUrl("file:///android_asset/TableHeaderLeft.html");
		}
	}

	public void removeTile(XYCoord coords) { }

	@SuppressLint({ "FloatMath" })
	void tiles() {
		// no need to proceed if there is no data
		if (rowsCount == 0) {
			// rowsCount is 0 until the dimensions load, and for an empty table.
			return;
		}

		Rect dataBounds = getDataScrollRect();
		// With empty bounds, for example before the data pane is laid out, the check below is
		// skipped and every tile is added.
		if (dataBounds.isEmpty()) {
			Log.e(CLASSNAME, "tiles(" + tableId + ") - dataBounds.isEmpty() = TRUE. See bug PICCOLO-218");
		} else {
			Log.i(CLASSNAME, "tiles(" + tableId + ") - dataBounds = " + dataBounds);
		}
		final int tableWidth = this.columnsCount * pixelsPerColumn;
		final int tableHeight = this.rowsCount * pixelsPerRow;
		// add the border to the tile size so the tiles overlap by a border width
		final int tileWidth = pixelsPerColumn * COLUMNS_PER_TILE + PIXELS_BORDER;
		final int tileHeight = pixelsPerRow * ROWS_PER_TILE + PIXELS_BORDER;

		int xIndex = 0; // which tile column we're on
		int x = 0; // the absolute position on the table where the tile starts
		for (int columnIx = 0; columnIx < this.columnsCount; columnIx += COLUMNS_PER_TILE) {
			// shift the tile left so the borders stay hidden
			if (xIndex > 0) {
				// Starting one pixel back makes each left border overlap the previous tile's right
				// border. The second tile then starts at 2600 = 20*130 at density 1.
				x--;
			}
			int yIndex = 0; // which tile row we're on
			int y = 0; // the absolute position on the table where the tile starts
			for (int rowIx = 0; rowIx < this.rowsCount; rowIx += ROWS_PER_TILE) {
				if (yIndex > 0) {
					y--;
				}
				// The last tile in each direction is cut at the table edge.
				int width = Math.min(tileWidth, tableWidth - x);
				int height = Math.min(tileHeight, tableHeight - y);
				Rect tileFrame = new Rect(x, y, x + width, y + height);
				XYCoord xyCoord = new XYCoord(xIndex, yIndex);

				// Rect.intersects leaves dataBounds as it is for the next tiles.
				if (!dataBounds.isEmpty() && !Rect.intersects(dataBounds, tileFrame)) {
					removeTile(xyCoord);
				} else {
					addTile(xyCoord, tileFrame);
				}
				y = Math.min(y + tileHeight, tableHeight);
				yIndex++;
			}
			x = Math.min(x + tileWidth, tableWidth);
			xIndex++;
		}
	}

	@Override
	protected void onMeasure(int widthSpecification, int heightSpecification) {
		// this is the size we got from the parent view, we can measure at most this much
		int maxWidth = MeasureSpec.getSize(widthSpecification);
		int maxHeight = MeasureSpec.getSize(heightSpecification);
		// this is how large the data table is
		int tableWidth = pixelsPerColumn * this.columnsCount;
		int tableHeight = pixelsPerRow * this.rowsCount;

		// our main goal is to limit the column headers to at most half the screen width
		int limitedLeftWidth = Math.max(maxWidth / 2, maxWidth - tableWidth);
		// splitPoint is clamped in place, so the reduced value persists until a header reports a
		// new content size.
		if (splitPoint.x > limitedLeftWidth) {
			splitPoint.x = limitedLeftWidth;
		}

		// and the top header is limited to half the screen height
		int limitedTopHeight = Math.max(maxHeight / 2, maxHeight - tableHeight);
		if (splitPoint.y > limitedTopHeight) {
			splitPoint.y = limitedTopHeight;
		}

		int leftWidth = splitPoint.x;
		int topHeight = splitPoint.y;

		// now measure the content. Data gets the table's dimensions,
		// but headers get confined by the limit.
		measure(topLeftHeader, leftWidth, topHeight);
		// Headers are measured at the full table length in their scroll direction, and their
		// scroll views clip them to the visible pane.
		measure(this.topHeader, tableWidth, topHeight);
		measure(this.leftHeader, leftWidth, tableHeight);
		measure(this.data, tableWidth, tableHeight);

		// this is how much space we need to display the content, limited to our maximum size
		int desiredWidth = Math.min(leftWidth + tableWidth, maxWidth);
		int desiredHeight = Math.min(topHeight + tableHeight, maxHeight);

		// we set these values with an exact measure spec, and pass to super implementation
		super.onMeasure(toExactlySpec(desiredWidth), toExactlySpec(desiredHeight));
	}

	private void measure(View child, int width, int height) {
		child.measure(toExactlySpec(width), toExactlySpec(height));
	}

	private int toExactlySpec(int value) {
		return MeasureSpec.makeMeasureSpec(value, MeasureSpec.EXACTLY);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// columnsCount is 0 until the dimensions load, and children are not laid out before then.
		if (this.columnsCount != 0) {
			int width = r - l;
			int height = b - t;

			int tableWidth = pixelsPerColumn * this.columnsCount;
			int tableHeight = pixelsPerRow * this.rowsCount;
			int dataWidth = tableWidth;
			int dataHeight = tableHeight;
			// The one-pixel overlap is applied only when the header pane has a size.
			int borderRight = (splitPoint.x > 0) ? PIXELS_BORDER : 0;
			int borderBottom = (splitPoint.y > 0) ? PIXELS_BORDER : 0;

			// our split location
			final int dataTop = splitPoint.y;
			final int dataLeft = splitPoint.x;

			// then we create our rectangles using the split point, data and borders
			// Note that the borders should overlap, so we subtract border widths and/or heights
			topLeftRect.set(0, 0, dataLeft, dataTop);
			// Top, left and data panes start one border width back, so their borders coincide with
			// the headers' edges.
			topRect.set(dataLeft - borderRight, 0, width, dataTop);
			leftRect.set(0, dataTop - borderBottom, dataLeft, height);
			dataRect.set(dataLeft - borderRight, dataTop - borderBottom, width, height);

			// we set the tile layout sizes using rectangle dimensions - the rect contains the split point size,
			// as well as possible overlapping border sizes
			topHeaderTiles.setSize(dataWidth, topLeftRect.height());
			leftHeaderTiles.setSize(leftRect.width(), dataHeight);
			dataTiles.setSize(dataWidth, dataHeight);

			// and finally we layout the contents using our rectangles
			layout(this.topLeftHeader, topLeftRect);
			layout(this.topHeader, topRect);
			layout(this.leftHeader, leftRect);
			layout(this.data, dataRect);
		}
	}

	private void layout(View view, Rect rect) {
		view.layout(rect.left, rect.top, rect.right, rect.bottom);
	}

	private TriggeringWebView.OnClickListener drilldownClick = new TriggeringWebView.OnClickListener() {
		@Override
		public void click(String url) {
			if (drilldownHandler != null) {
				// Only URLs whose scheme is "selvavia" are handled. "//drilldown-menu" must be
				// tested before "//drilldown" because the latter is a prefix of the former.
				String[] split = url.split(":");
				if (split.length > 0 && "selvavia".equals(split[0])) {
					String action = split[1];
					if (action.startsWith("//drilldown-menu")) {
						drilldownHandler.showDrilldownMenu(splitQuery(url));
					} else if (action.startsWith("//drilldown")) {
						drilldownHandler.drillDown(splitQuery(url));
					} else if (action.startsWith("//drillup")) {
						drilldownHandler.drillUp(splitQuery(url));
					}
				}
			}
		}

		public Map<String, String> splitQuery(String url) {
			try {
				return splitQuery(new URI(url));
			} catch (URISyntaxException e) {
				// A malformed URI is rethrown as an unchecked exception.
				throw new RuntimeException(e);
			}
		}

		@SuppressLint("UseSparseArrays")
		public Map<String, String> splitQuery(URI url) {
			// LinkedHashMap keeps parameter order. For a duplicate key the last value wins. The
			// key ends at the first '=', so a value may itself contain '='.
			Map<String, String> queryPairs = new LinkedHashMap<String, String>();
			String rawQuery = url.getRawQuery();
			String[] pairs = rawQuery.split("&");
			for (String pair : pairs) {
				int idx = pair.indexOf("=");
				try {
					queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
							URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}
			return queryPairs;
		}
	};

	@SuppressWarnings("UnusedDeclaration")
	public static abstract class JavaScriptInterface {
		public abstract void setContentSize(int width, int height);
	}

	public void setDrilldownHandler(TableViewDrilldownHandler drilldownHandler) {
		this.drilldownHandler = drilldownHandler;
	}

}
