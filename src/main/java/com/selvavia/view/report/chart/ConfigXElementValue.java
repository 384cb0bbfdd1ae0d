/*
 * Filters chart JSON for line, area, scatter and bar element types down to the x-axis labels that
 * the configuration marks as included; ConfigXHandler.buildHandler picks this class. The labels
 * and each element's values array are cut to the same positions.
 */
package com.selvavia.view.report.chart;

import java.util.HashSet;
import java.util.Set;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * The "x-axis" include/exclude will be handled differently depending on the
 * view-type
 *
 */
public class ConfigXElementValue extends ConfigXHandler {

	public ConfigXElementValue(String rawJson) {
		super(rawJson);
	}

	@Override
	protected String doApply(String rawJson) {
		JSONObject json = new JSONObject(rawJson);
		JSONObject labelsContainer = json.getJSONObject("content")
				.getJSONObject("x_axis").getJSONObject("labels");
		// normal chart -> all normally
		JSONArray oldLabels = new JSONObject(rawJson).getJSONObject("content")
				.getJSONObject("x_axis").getJSONObject("labels")
				.getJSONArray("labels");
		JSONArray newLabels = new JSONArray();
		// Positions of the kept labels, matched against value positions below.
		Set<Integer> keepIndexes = new HashSet<Integer>();
		for (int i = 0; i < oldLabels.length(); i++) {
			String label = oldLabels.getString(i);
			if (config.get(label).isIncluded()) {
				keepIndexes.add(i);
				newLabels.put(label);
			}
		}
		labelsContainer.put("labels", newLabels);
		// the filtering of the element is not very nice, but it should work
		// fine
		JSONArray elements = json.getJSONObject("content").getJSONArray(
				"elements");
		for (Object rawElement : elements) {
			if (rawElement instanceof JSONObject) {
				JSONObject element = (JSONObject) rawElement;
				JSONArray oldValues = element.getJSONArray("values");
				JSONArray newValues = new JSONArray();
				// j counts the kept values and becomes each object's new x, so with labels A, B, C
				// and A excluded, the values at 1 and 2 get x 0 and 1.
				for (int i = 0, j = 0; i < oldValues.length(); i++) {
					if (keepIndexes.contains(i)) {
						if (oldValues.get(i) instanceof JSONObject) {
							((JSONObject) oldValues.get(i)).put("x", j);
						}
						newValues.put(oldValues.get(i));
						j++;
					}
				}
				element.put("values", newValues);
			}
		}
		return json.toString();
	}

	@Override
	public boolean hasConfig() {
		// buildHandler only picks this class when there are at least two x labels, so there is
		// always something to configure.
		return true;
	}
	
}
