package com.selvavia.view.report.chart;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Superclass for including/excluding elements in charts. A different child
 * class should be used to handle different kinds of charts.
 * 
 */
public abstract class IncludeExcludeHandler extends ViewConfigHandler<Map<String, IncludeStatus>> {

	/** chart types which use included elements configuration */
	private static final List<String> filterByElement = Arrays.asList("line", "line_dot", "line_hollow", "area",
			"scatter", "bar", "hbar");

	/** chart types which use included values configuration */
	private static final List<String> filterByValue = Arrays.asList("pie", "speedometer", "thermometer", "funnel");

	/**
	 * Creates a new handler.
	 * 
	 * @param rawJson
	 *            raw json to apply changes to
	 */
	protected IncludeExcludeHandler(String rawJson) {
		super(rawJson);
	}

	/**
	 * Builds a handler.
	 * 
	 * @param rawJson
	 *            json of which elements should be set
	 * 
	 * @return the new instance
	 */
	public static IncludeExcludeHandler buildHandler(String rawJson) {
		IncludeExcludeHandler handler;
		// The handler is picked once from the shape of the JSON. Anything unrecognised or
		// unparsable gets IncludeExcludeNone.
		switch (determineType(rawJson)) {
		case ELEMENT:
			handler = new IncludeExcludeElements(rawJson);
			break;
		case VALUE:
			handler = new IncludeExcludeValues(rawJson);
			break;
		case KEY:
			handler = new IncludeExcludeKey(rawJson);
			break;
		case HBAR:
			handler = new IncludeExcludeHBar(rawJson);
			break;
		case KPI:
			handler = new IncludeExcludeKPI(rawJson);
			break;
		case NONE:
		default:
			handler = new IncludeExcludeNone(rawJson);
			break;
		}
		return handler;
	}

	/**
	 * Determines the type of this chart. Checks the type of the chart and for some charts also checks if they can be
	 * edited.
	 * 
	 * @param rawJson
	 *            chart's json
	 * 
	 * @return the type of the chart
	 */
	private static IncludeExcludeType determineType(String rawJson) {
		// Any RuntimeException raised here (missing key, wrong type, bad JSON) gives NONE instead
		// of propagating.
		try {
			JSONObject json = new JSONObject(rawJson);
			if (json.has("content")) {
				// An empty elements array falls through to NONE.
				JSONArray elements = json.getJSONObject("content").getJSONArray("elements");

				// check for element-based charts
				if (elements.length() > 1) {
					// chart needs more than one element
					return typeIn(elements, filterByElement) ? IncludeExcludeType.ELEMENT : IncludeExcludeType.NONE;
				} else if (elements.length() == 1 && elements.get(0) instanceof JSONObject) {
					// single-element chart

					JSONObject element = elements.getJSONObject(0);
					// Each single-element rule needs more than one value or key, otherwise it
					// gives NONE. A single element matching no rule also gives NONE. Several hbar
					// elements give ELEMENT, while a single hbar element gives HBAR.
					if (filterByValue.contains(element.getString("type")) && element.get("values") instanceof JSONArray) {
						// value-based chart
						return element.getJSONArray("values").length() > 1 ? IncludeExcludeType.VALUE
								: IncludeExcludeType.NONE;
					} else if ("bar_stack".equals(element.getString("type")) && element.get("keys") instanceof JSONArray) {
						// key-based chart
						return element.getJSONArray("keys").length() > 1 ? IncludeExcludeType.KEY
								: IncludeExcludeType.NONE;
					} else if ("hbar".equals(element.getString("type")) && element.get("values") instanceof JSONArray) {
						// hbar chart
						return element.getJSONArray("values").length() > 1 ? IncludeExcludeType.HBAR
								: IncludeExcludeType.NONE;
					}
				}
			} else {
				// KPI chart
				return json.has("values") && json.getJSONArray("values").length() > 1 ? IncludeExcludeType.KPI
						: IncludeExcludeType.NONE;
			}
		} catch (RuntimeException e) {
			// something went wrong, don't allow editing
		}
		// JSON with no "content" is read as a KPI chart and needs a top-level "values" array with
		// more than one entry.
		return IncludeExcludeType.NONE;
	}

	/**
	 * Gets the <code>elements</code> array from JSON
	 * 
	 * @param rawJson
	 *            json to parse
	 * @return the <code>elements</code> array
	 */
	protected JSONArray getElements(String rawJson) {
		JSONArray jsonArray;
		try {
			// On a parse failure the error is logged and an empty array is returned, so loops over
			// it do nothing.
			jsonArray = new JSONObject(rawJson).getJSONObject("content").getJSONArray("elements");
		} catch (RuntimeException e) {
			Log.e("JSON", "Failed to parse JSON", e);
			jsonArray = new JSONArray();
		}
		return jsonArray;
	}

	@Override
	protected Map<String, IncludeStatus> buildEmpty() {
		// This is an immutable empty map.
		return Collections.emptyMap();
	}

	/**
	 * Specifies different chart types. The entries include on what each chart bases element inclusion. The bases are
	 * key (stack chart), value (pie chart) and label (all other charts).
	 * 
	 */
	private enum IncludeExcludeType {
		ELEMENT, VALUE, KEY, HBAR, KPI, NONE
	}
}
