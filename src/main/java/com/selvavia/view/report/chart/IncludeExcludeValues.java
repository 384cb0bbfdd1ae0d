/*
 * Builds an include flag for each value of a single-element chart, keyed by the value's "label"
 * and set to included by default. Applying the flags keeps only the included values, together with
 * their colours at the same positions, in the copy that is returned.
 */
package com.selvavia.view.report.chart;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Config handler for including/excluding values of a chart. Each included/excluded value has a unique text.
 */
public class IncludeExcludeValues extends IncludeExcludeHandler {

	public IncludeExcludeValues(String rawJson) {
		super(rawJson);
	}

	@Override
	public boolean hasConfig() {
		return true;
	}

	@Override
	protected Map<String, IncludeStatus> doBuildConfig(String rawJson) {
		Map<String, IncludeStatus> includeStatus = new LinkedHashMap<String, IncludeStatus>();
		for (Object rawValue : getElements(rawJson).getJSONObject(0).getJSONArray("values")) {
			if (rawValue instanceof JSONObject) {
				includeStatus.put(((JSONObject) rawValue).getString("label"), new IncludeStatus());
			}
		}
		return includeStatus;
	}

	@Override
	protected String doApply(String rawJson) {
		JSONObject json = new JSONObject(rawJson);
		JSONObject element = new JSONObject(rawJson).getJSONObject("content").getJSONArray("elements").getJSONObject(0);
		JSONObject newElement = json.getJSONObject("content").getJSONArray("elements").getJSONObject(0);

		// add only included values and colours to the new arrays
		JSONArray includedValues = new JSONArray();
		JSONArray includedColors = new JSONArray();
		JSONArray values = element.getJSONArray("values");
		JSONArray colors;
		// With no "colours" given, an empty list is used, so the output still gets an empty
		// "colours" array.
		if (element.has("colours")) {
			colors = element.getJSONArray("colours");
		} else {
			colors = new JSONArray();
		}
		for (int i = 0; i < values.length(); i++) {
			if (config.get(values.getJSONObject(i).getString("label")).isIncluded()) {
				includedValues.put(values.get(i));
				// Colours are matched to values by index and may be fewer than the values. With
				// three values and two colours, excluding the first value keeps values 2 and 3 but
				// only colour 2.
				if (colors.length() > i) {
					includedColors.put(colors.get(i));
				}
			}
		}

		// replace the dataset
		newElement.put("values", includedValues);
		newElement.put("colours", includedColors);

		return json.toString();
	}
}
