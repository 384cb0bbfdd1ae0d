package com.selvavia.view.report.chart;

/**
 * Status of element in a chart being included or excluded
 * 
 */
public class IncludeStatus {

	/**
	 * Every element starts included, so a fresh config leaves the chart unchanged.
	 */
	private boolean included = true;

	public void setIncluded(boolean included) {
		this.included = included;
	}

	public boolean isIncluded() {
		return included;
	}
}
