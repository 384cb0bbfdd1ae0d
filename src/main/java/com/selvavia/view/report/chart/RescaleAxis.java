package com.selvavia.view.report.chart;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Implementation of a config for rescaling an axis in a chart.
 * 
 */
public abstract class RescaleAxis extends RescaleHandler {

	public RescaleAxis(String rawJson) {
		super(rawJson);
	}

	@Override
	protected RescaleSettings doBuildConfig(String rawJson) {
		JSONObject axisJson = new JSONObject(rawJson).getJSONObject("content").getJSONObject(getAxis().field);
		// These defaults (no grouping, "." for decimals) stay when there are no labels or the
		// labels give no evidence.
		String groupSeparator = "";
		String decimalSeparator = ".";
		if (axisJson.has("labels") && axisJson.getJSONObject("labels").has("labels")) {
			// parse labels to find out separators
			JSONArray labels = axisJson.getJSONObject("labels").getJSONArray("labels");
			Separators separators = parseSeparators(labels);
			if (separators.group != null) {
				groupSeparator = separators.group;
			}
			if (separators.decimal != null) {
				decimalSeparator = separators.decimal;
			}
		}

		// Numbers go through toString, so JSON integers and decimals both become exact
		// BigDecimals. A missing key throws.
		return new RescaleSettings(groupSeparator, decimalSeparator, new BigDecimal(axisJson.get("min").toString()),
				new BigDecimal(axisJson.get("max").toString()), new BigDecimal(axisJson.get("steps").toString()));
	}

	/**
	 * Separators are inferred from the label text. Labels of 1000 or more reveal the group
	 * separator, and labels with a fraction reveal the decimal separator.
	 */
	private Separators parseSeparators(JSONArray labels) {
		Separators separators = new Separators();
		for (Object rawLabel : labels) {
			if (rawLabel instanceof JSONObject) {
				JSONObject label = (JSONObject) rawLabel;
				double value = label.getDouble(getAxis().valueField);
				String text = label.getString("text");
				if (separators.group == null && value >= 1000) {
					// This counts the digits before the first group separator. For 12345: log10 +
					// 1 = 5.09, and mod 3 gives 2, so "12,345" is read at index 2. For 1000 it
					// gives 1. For 100000 it gives 0, which becomes 3. The text is assumed to
					// start with digits.
					int firstDigits = (int) Math.floor((Math.log10(value) + 1) % 3);
					if (firstDigits == 0) {
						// 0 at the end would mean 1000 doesn't have grouping separator after the first digit,
						// which is wrong
						firstDigits = 3;
					}
					String groupSeparator = text.substring(firstDigits, firstDigits + 1);
					// if group separator is actually a digit, it doesn't indicate a grouping separator
					if (groupSeparator.matches("\\d")) {
						// An empty string marks grouping as known to be absent, while null means
						// not yet known.
						separators.group = "";
					} else {
						separators.group = groupSeparator;
					}
				}
				// The text after the last group separator is scanned for its first non-digit that is
				// not a minus sign. With group ".", "1.234,5" leaves "234,5" and gives ",".
				if (separators.decimal == null && (value % 1) != 0) {
					int lastGroupPos;
					// An empty group (no grouping) has no position in the text.
					if (separators.group != null && !separators.group.isEmpty()) {
						lastGroupPos = text.lastIndexOf(separators.group);
					} else {
						lastGroupPos = -1;
					}
					if (lastGroupPos >= 0) {
						text = text.substring(lastGroupPos + 1);
					}

					for (int i = 0; separators.decimal == null && i < text.length(); i++) {
						if (!text.substring(i, i + 1).matches("[-\\d]")) {
							separators.decimal = text.substring(i, i + 1);
						}
					}
				}
			}

			// The scan stops once both separators are known. Any still null fall back to the
			// defaults in doBuildConfig.
			if (separators.isComplete()) {
				break;
			}
		}
		return separators;
	}

	@Override
	protected String doApply(String rawJson) {
		JSONObject json = new JSONObject(rawJson);
		BigDecimal min = config.getMin();
		BigDecimal max = config.getMax();
		BigDecimal step = config.getStep();
		// Auto mode keeps the configured min and derives max and step from the data. When no data
		// value is found, the configured max and step stay.
		if (config.isAuto()) {
			// rescale automatically
			BigDecimal maxValue = getMaxValue(json);
			if (maxValue != null) {
				int stepCount = getStepCount(json);
				max = calculateChartMax(min, maxValue, stepCount);
				// For example, range 420 over 6 steps gives 70; a range that no step count divides
				// gives a rounded step.
				step = max.subtract(min).divide(new BigDecimal(stepCount), MathContext.DECIMAL128);
			}
		}

		JSONObject axisJson = json.getJSONObject("content").getJSONObject(getAxis().field);
		axisJson.put("min", min);
		axisJson.put("max", max);
		axisJson.put("steps", step);

		if (axisJson.has("labels")) {
			// also change the axis label values
			JSONArray labels = new JSONArray();
			// Labels run from min to max inclusive. Min 0, max 100 and step 25 give 0, 25, 50, 75,
			// 100.
			for (BigDecimal value = min; value.compareTo(max) <= 0; value = value.add(step)) {
				labels.put(new JSONObject().put("text", config.getFormatter().format(value)).put(getAxis().valueField,
						value));
			}
			axisJson.getJSONObject("labels").put("labels", labels);
		}

		return json.toString();
	}

	/**
	 * Calculate maximum value for the chart axis
	 * 
	 * @param min
	 *            minimum value of the axis
	 * @param maxValue
	 *            maximum value of the data
	 * @param stepCount
	 *            how many steps to use between minimum and maximum value
	 * 
	 * @return maximum value for the axis
	 */
	private BigDecimal calculateChartMax(BigDecimal min, BigDecimal maxValue, int stepCount) {
		// This adds 5% headroom. new BigDecimal(1.05) holds the double's exact binary value, which
		// is slightly above 1.05.
		BigDecimal range = maxValue.subtract(min).multiply(new BigDecimal(1.05));
		// TODO: what about using numerator and "round up" to calculate round values?
		BigDecimal rounding = new BigDecimal(20);
		// The rounding unit is one twentieth of the largest power of ten not above range. Example:
		// min 0 and maxValue 380 give range 399, power 100 and unit 5, so roundedRange is 400.
		BigDecimal closestPower = new BigDecimal(10).pow((int) Math.floor(Math.log10(range.doubleValue())),
				MathContext.DECIMAL128);
		BigDecimal roundedRange = new BigDecimal(Math.ceil(range.doubleValue()
				/ closestPower.divide(rounding).doubleValue())).multiply(closestPower).divide(rounding);
		// grow the range until it is divisible by stepCount, giving up after a few tries
		int looped = 0;
		// At most 11 units are added. If none divides evenly, the last range is used. With 6
		// steps, 400 grows to 420, since 84 units is divisible by 6.
		while (looped <= 10
				&& roundedRange.divide(closestPower.divide(rounding)).remainder(new BigDecimal(stepCount)).intValue() != 0) {
			roundedRange = roundedRange.add(closestPower.divide(rounding));
			looped++;
		}

		return min.add(roundedRange);
	}

	/**
	 * Gets the maximum value to display on the axis
	 * 
	 * @param json
	 *            chart data
	 * 
	 * @return the maximum data value
	 */
	private BigDecimal getMaxValue(JSONObject json) {
		JSONArray elements = json.getJSONObject("content").getJSONArray("elements");
		BigDecimal max = null;
		for (Object rawElement : elements) {
			// Every element is cast to JSONObject.
			JSONObject element = (JSONObject) rawElement;
			if (element.has("values")) {
				JSONArray values = element.getJSONArray("values");
				for (Object rawValue : values) {
					if (rawValue instanceof JSONObject) {
						JSONObject value = (JSONObject) rawValue;
						BigDecimal numberValue = getNumberValue(value);
						// The max stays null only while no value has a number.
						if (max == null || (numberValue != null && max.compareTo(numberValue) < 0)) {
							max = numberValue;
						}
					} else if (rawValue instanceof JSONArray) {
						// A stacked value counts as the sum of its numeric parts. Parts with no
						// number are skipped.
						BigDecimal value = BigDecimal.ZERO;
						for (Object valuePart : (JSONArray) rawValue) {
							if (valuePart instanceof JSONObject) {
								BigDecimal number = getNumberValue((JSONObject) valuePart);
								if (number != null) {
									value = value.add(number);
								}
							}
						}
						if (max == null || max.compareTo(value) < 0) {
							max = value;
						}
					}
				}
			}
		}
		return max;
	}

	/**
	 * Gets the number of steps between the minimum and maximum axis value specified in the chart
	 * 
	 * @param json
	 *            chart data
	 * 
	 * @return number of steps
	 */
	private int getStepCount(JSONObject json) {
		JSONObject axisJson = json.getJSONObject("content").getJSONObject(getAxis().field);
		BigDecimal min = new BigDecimal(axisJson.get("min").toString());
		BigDecimal max = new BigDecimal(axisJson.get("max").toString());
		BigDecimal step = new BigDecimal(axisJson.get("steps").toString());
		// A zero step is treated as 1. The division truncates: min 0, max 10 and step 4 give 2.5,
		// which becomes 2 steps, and a range below one step still counts as one.
		if (step.equals(BigDecimal.ZERO)) {
			step = BigDecimal.ONE;
		}
		return Math.max(1, max.subtract(min).divideToIntegralValue(step).intValue());
	}

	/**
	 * Gets the value from the specified JSON. All possible attribute names are tried to find the value.
	 * 
	 * @param jsonValue
	 *            json which contains a number value
	 * 
	 * @return the numeric value
	 */
	private BigDecimal getNumberValue(JSONObject jsonValue) {
		BigDecimal value = null;
		// The largest present field wins, and JSON null is skipped. For example,
		// {"low":2,"high":9} gives 9.
		for (String field : Arrays.asList("high", "low", "top", "bottom", "left", "right", "value", "val", "y")) {
			if (jsonValue.has(field) && jsonValue.get(field) != JSONObject.NULL) {
				BigDecimal thisValue = new BigDecimal(jsonValue.get(field).toString());
				if (value == null || value.compareTo(thisValue) < 0) {
					value = thisValue;
				}
			}
		}
		return value;
	}

	@Override
	public boolean hasConfig() {
		return true;
	}

	/**
	 * Get the chart axis to rescale
	 * 
	 * @return value of the field {@link Axis} to specify which axis to rescale
	 */
	protected abstract Axis getAxis();

	/**
	 * Container for separators determined by parsing chart axis labels
	 * 
	 */
	private class Separators {

		/** Grouping separator found in the labels */
		private String group;
		/** Decimal separator found in the labels */
		private String decimal;

		/**
		 * Checks if all separators have been specified.
		 * 
		 * @return <code>true</code> if all separators have a value specified
		 */
		private boolean isComplete() {
			// A group of "" counts as complete, since it means grouping is known to be absent.
			return group != null && decimal != null;
		}
	}
}
