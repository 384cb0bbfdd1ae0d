/*
 * Holds two plain ints, the step shown and the number of steps, and answers from them whether
 * stepping back, forward or removing is possible. The setters accept any value, and the checks
 * assume index lies between 0 and size - 1.
 */
package com.selvavia.view.report;

/**
 * Drilldown history of a report view: the number of steps kept and the index of the one shown.
 */
public class ReportViewHistory {

	private int index;
	private int size;

	public ReportViewHistory(int index, int size) {
		this.index = index;
		this.size = size;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean canUndo() {
		return index > 0;
	}

	public boolean canRedo() {
		// With index 2 and size 3, 2 < 2 is false, so the last step can't be redone; with size 0
		// nothing can.
		return index < size - 1;
	}

	public boolean canRemove() {
		// At least one step must remain after a removal.
		return size > 1;
	}

	@Override
	public String toString() {
		return "ReportViewHistory[index=" + index + ", size=" + size + "]";
	}
}
