/*
 * Immutable pair of ints giving the start and end bounds of a row or column range.
 */
package com.selvavia.loader.obj;

public class FromTo {

	public final int from, to;
	
	public FromTo(int from, int to) {
		this.from = from;
		this.to = to;
	}
	
}
