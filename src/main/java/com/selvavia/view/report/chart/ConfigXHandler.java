package com.selvavia.view.report.chart;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * A handler for the "x-axis" include/exclude
 * 
 */
public abstract class ConfigXHandler extends
		ViewConfigHandler<Map<String, IncludeStatus>> {

	/**
	 * {@link ConfigXType}s for include/exclude
	 * 
	 */
	private enum ConfigXType {
		/**
		 * NONE means the X axis offers no include/exclude.
		 */
		ELEMENT_VALUE, ELEMENT_ARRAY_VALUE, NONE
	};

	/** element-types for which the values will be filtered via "x" (ELEMENT_VALUE) */
	private static final List<String> filterByElementValue = Arrays.asList(
			"line", "line_dot", "line_hollow", "area", "scatter", "bar",
			"bar_stack");

	protected ConfigXHandler(String rawJson) {
		super(rawJson);
	}

	/**
	 * This method will build the right {@link ConfigXHandler}
	 */
	public static ConfigXHandler buildHandler(String rawJson) {
		ConfigXHandler handler;
		switch (determineType(rawJson)) {
		case ELEMENT_VALUE:
			handler = new ConfigXElementValue(rawJson);
			break;
		case ELEMENT_ARRAY_VALUE:
			handler = new ConfigXElementArrayValue(rawJson);
			break;
		default:
			handler = new ConfigXNone(rawJson);
			break;
		}
		return handler;
	}

	/**
	 * Build {@link ConfigXType} for rawJson. It will do a quick investigation
	 * to describe the type of the given data.
	 */
	private static ConfigXType determineType(String rawJson) {
		try {
			JSONArray xLabels = new JSONObject(rawJson).getJSONObject("content")
					.getJSONObject("x_axis").getJSONObject("labels").getJSONArray("labels");
			// With one label or none there is nothing to include or exclude.
			if (xLabels.length() <= 1)
				return ConfigXType.NONE;

			JSONArray elements = new JSONObject(rawJson).getJSONObject("content").getJSONArray("elements");
			// Element-value types are checked first, so they win over multihbar if both match.
			if (typeIn(elements, filterByElementValue)) {
				return ConfigXType.ELEMENT_VALUE;
			}
			if (typeIn(elements, Arrays.asList("multihbar"))) {
				return ConfigXType.ELEMENT_ARRAY_VALUE;
			}
		} catch (RuntimeException e) {
			// unexpected structure: no X configuration
		}
		// Also reached when the JSON lacks the expected structure.
		return ConfigXType.NONE;
	}

	@Override
	protected Map<String, IncludeStatus> doBuildConfig(String rawJson) {
		// Entries keep label order. Labels that are not strings are skipped, and a duplicate label
		// gives a single entry.
		Map<String, IncludeStatus> configStatus = new LinkedHashMap<String, IncludeStatus>();

		JSONArray labels = new JSONObject(rawJson)
					.getJSONObject("content").getJSONObject("x_axis").getJSONObject("labels")
					.getJSONArray("labels");
		for (Object rawLabel : labels) {
			if (rawLabel instanceof String) {
				configStatus.put((String) rawLabel, new IncludeStatus());
			}
		}

		return Collections.unmodifiableMap(configStatus);
	}
	
	@Override
	protected Map<String, IncludeStatus> buildEmpty() {
		// Empty map used when there is no configuration.
		return Collections.emptyMap();
	}

}
