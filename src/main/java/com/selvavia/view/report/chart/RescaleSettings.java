package com.selvavia.view.report.chart;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Current settings for rescaling a report view.
 */
public class RescaleSettings {

	private BigDecimal min;
	private BigDecimal max;
	private BigDecimal step;
	private boolean auto = false;
	private final String groupSeparator, decimalSeparator;
	private final BigDecimal initialMin;
	private final BigDecimal initialMax;
	private final BigDecimal initialStep;

	public RescaleSettings(String groupSeparator, String decimalSeparator,
			BigDecimal min, BigDecimal max, BigDecimal step) {
		this.groupSeparator = groupSeparator;
		this.decimalSeparator = decimalSeparator;
		set(min, max, step);
		// Initial values are taken after set() has corrected them, so reset() restores the
		// corrected values.
		this.initialMin = this.min;
		this.initialMax = this.max;
		this.initialStep = this.step;
	}

	public RescaleSettings() {
		// Default is no grouping, '.' as decimal, range 0 to 1 with step 1.
		this("", ".", BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ONE);
	}

	public BigDecimal getMin() {
		return min;
	}

	public BigDecimal getMax() {
		return max;
	}

	public BigDecimal getStep() {
		return step;
	}

	public boolean isAuto() {
		return auto;
	}

	public String getGroupSeparator() {
		return groupSeparator;
	}

	public String getDecimalSeparator() {
		return decimalSeparator;
	}

	/**
	 * Gets a formatter representing the versatile parameters in this instance.
	 * 
	 * @return a formatter
	 */
	public DecimalFormat getFormatter() {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		if (groupSeparator.length() > 0) {
			symbols.setGroupingSeparator(groupSeparator.charAt(0));
		}
		if (decimalSeparator.length() > 0) {
			symbols.setDecimalSeparator(decimalSeparator.charAt(0));
		}
		// Equal separators would make parsing ambiguous. If both are '.', the decimal becomes ',';
		// otherwise the grouping becomes '.'.
		if (symbols.getDecimalSeparator() == symbols.getGroupingSeparator()) {
			// make sure the separators are different
			if (symbols.getGroupingSeparator() == '.') {
				symbols.setDecimalSeparator(',');
			} else {
				symbols.setGroupingSeparator('.');
			}
		}
		DecimalFormat format = new DecimalFormat();
		format.setDecimalFormatSymbols(symbols);
		format.setGroupingUsed(groupSeparator.length() > 0);
		format.setMaximumFractionDigits(20);
		// parse() then returns BigDecimal, keeping the exact digits entered.
		format.setParseBigDecimal(true);
		return format;
	}

	/**
	 * Sets the values. Any illegal values are automatically fixed.
	 * 
	 * @param min new minimum
	 * @param max new maximum
	 * @param step new step
	 */
	public void set(BigDecimal min, BigDecimal max, BigDecimal step) {
		// adjust incompatible values
		if (step.compareTo(BigDecimal.ZERO) <= 0) {
			// A non-positive step becomes 1 before the bounds are fixed, because the max fix below
			// adds step.
			step = BigDecimal.ONE;
		}
		if (min.compareTo(max) >= 0) {
			// Equal or reversed bounds are widened by one step: min 10, max 5, step 2 gives max
			// 12.
			max = min.add(step);
		}
		if (step.compareTo(max.subtract(min)) > 0) {
			// The step is clamped to the range, e.g. min 0, max 5, step 10 gives step 5; it stays
			// positive because max is now above min.
			step = max.subtract(min);
		}
		this.min = min;
		this.max = max;
		this.step = step;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	/**
	 * Resets the values to the initial ones.
	 */
	public void reset() {
		set(initialMin, initialMax, initialStep);
		auto = false;
	}
}
