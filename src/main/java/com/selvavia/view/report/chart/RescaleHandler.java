package com.selvavia.view.report.chart;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Handles reading and application of JSON rescaling actions. The JSON provided
 * at construction is the one from the report's content endpoint.
 */
public abstract class RescaleHandler extends ViewConfigHandler<RescaleSettings> {

	/** List of view types that can be rescaled on the Y axis. */
	private static final List<String> rescaleY = Arrays.asList(
			"line", "line_dot", "line_hollow", "area", "scatter", "bar", "bar_stack");

	/** List of view types that can be rescaled on the X axis. */
	private static final List<String> rescaleX = Arrays.asList(
			"hbar");

	/**
	 * Creates a new instance.
	 * 
	 * @param rawJson the raw JSON representing the view
	 */
	protected RescaleHandler(String rawJson) {
		// The superclass constructor already builds the config here, so doBuildConfig runs before
		// any subclass field initializer.
		super(rawJson);
	}

	/**
	 * Builds the handler to suit the raw JSON.
	 * 
	 * @param rawJson the raw JSON representing the view
	 * @return a handler implementation
	 */
	public static RescaleHandler buildHandler(String rawJson) {
		RescaleHandler rescaleHandler;
		// determineType never throws; malformed or unsupported JSON comes back as NONE, so the
		// default branch is the fallback for every such view.
		switch (determineType(rawJson)) {
			case X:
				rescaleHandler = new RescaleAxis(rawJson) {
					@Override
					protected Axis getAxis() {
						return Axis.X;
					}
				};
				break;
			case Y:
				rescaleHandler = new RescaleAxis(rawJson) {
					@Override
					protected Axis getAxis() {
						return Axis.Y;
					}
				};
				break;
			case SPEEDOMETER:
				rescaleHandler = new RescaleAxis(rawJson) {
					@Override
					protected Axis getAxis() {
						return Axis.SPEEDOMETER;
					}
				};
				break;
			case THERMOMETER:
				rescaleHandler = new RescaleAxis(rawJson) {
					@Override
					protected Axis getAxis() {
						return Axis.THERMOMETER;
					}
				};
				break;
			default:
				rescaleHandler = new RescaleNone(rawJson);
		}
		return rescaleHandler;
	}

	/**
	 * Determines the rescaling type for the provided raw JSON. Returns
	 * {@link RescaleType#NONE} if the JSON isn't valid or rescaling is not
	 * supported.
	 * 
	 * @param rawJson raw JSON to be checked
	 * @return the rescaling type
	 */
	private static RescaleType determineType(String rawJson) {
		try {
			// A missing "content" object throws and is caught below, giving NONE.
			JSONObject content = new JSONObject(rawJson).getJSONObject("content");
			if (!content.has("elements")) {
				return RescaleType.NONE;
			}
			// Order matters: if "elements" is empty, typeIn accepts any list, so the first axis
			// that has min, max and steps wins, with X checked before Y.
			if (hasAxis(content, Axis.X, rescaleX)) {
				return RescaleType.X;
			}
			if (hasAxis(content, Axis.Y, rescaleY)) {
				return RescaleType.Y;
			}
			if (hasAxis(content, Axis.SPEEDOMETER, Collections.singletonList("speedometer"))) {
				return RescaleType.SPEEDOMETER;
			}
			if (hasAxis(content, Axis.THERMOMETER, Collections.singletonList("thermometer"))) {
				return RescaleType.THERMOMETER;
			}
		} catch (RuntimeException e) {
			// any exceptions are possibly due to malformed JSON, which we're not doing anything about
		}
		return RescaleType.NONE;
	}

	/**
	 * Checks if the specified axis field is valid in the view's JSON, and if
	 * all view types are compatible.
	 * 
	 * @param content the view content
	 * @param axis the axis to check
	 * @param typeList types to be accepted
	 * @return <tt>true</tt> if the axis can be rescaled
	 */
	private static boolean hasAxis(JSONObject content, Axis axis, List<String> typeList) {
		// Callers check that "elements" exists before calling.
		JSONArray elements = content.getJSONArray("elements");
		if (content.has(axis.field)) {
			JSONObject axisJson = content.getJSONObject(axis.field);
			// All three of min, max and steps must be present, and every element's type must be in
			// typeList.
			if (axisJson.has("min") && axisJson.has("max") && axisJson.has("steps") && typeIn(elements, typeList)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected RescaleSettings buildEmpty() {
		return new RescaleSettings();
	}

	/**
	 * Enumeration of supported JSON rescaling types.
	 */
	private enum RescaleType {
		/** Rescaling the X axis. */
		X,
		/** Rescaling the Y axis. */
		Y,
		/** Rescaling the SPEEDOMETER scale. */
		SPEEDOMETER,
		/** Rescaling the THERMOMETER scale. */
		THERMOMETER,
		/** Rescaling isn't enabled or not supported for this view. */
		NONE,
	}

	/** Enumeration of axes in the view's JSON. */
	protected enum Axis {
		/**
		 * field is the content key holding the scale; valueField is "y" for every axis except X.
		 */
		X("x_axis", "x"), Y("y_axis", "y"), SPEEDOMETER("speedometer_axis", "y"), THERMOMETER("t_axis", "y");

		public final String field;
		public final String valueField;

		Axis(String field, String valueField) {
			this.field = field;
			this.valueField = valueField;
		}
	}
}
