package com.selvavia.view.report.table;

/**
 * Holds X-Y coordinates of a point.
 * 
 */
public class XYCoord {

	/**
	 * The X coordinate of this point.
	 */
	public final int x;
	/**
	 * The Y coordinate of this point.
	 */
	public final int y;

	public XYCoord(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		// The exact class must match, so a subclass instance never equals an XYCoord.
		return this == o || (o != null && o.getClass() == getClass() &&
                equals((XYCoord) o));
	}

	private boolean equals(XYCoord o) {
		return o != null && x == o.x && y == o.y;
	}

	@Override
	public int hashCode() {
		// Position-dependent mix: (0,0) gives 31*217 = 6727, (1,0) gives 6758, and (0,1) gives
		// 6728.
		return 31 * (x + 217) + y;
	}

	@Override
	public String toString() {
		return String.format("XYCoord[x=%d,y=%d]", x, y);
	}

}
