/*
 * Builds an include flag for each key of a single stacked bar element, keyed by the key's "text"
 * and set to included by default. Applying the flags then drops the excluded keys and, from every
 * bar in "values", the part at each excluded key's position, so that the keys and the bar parts
 * stay aligned by index.
 */
package com.selvavia.view.report.chart;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Config handler for including/excluding keys of a stack chart. Each included/excluded key has a unique text.
 */
public class IncludeExcludeKey extends IncludeExcludeHandler {

	public IncludeExcludeKey(String rawJson) {
		super(rawJson);
	}

	@Override
	public boolean hasConfig() {
		return true;
	}

	@Override
	protected Map<String, IncludeStatus> doBuildConfig(String rawJson) {
		Map<String, IncludeStatus> includeStatus = new LinkedHashMap<String, IncludeStatus>();
		for (Object rawKey : getElements(rawJson).getJSONObject(0).getJSONArray("keys")) {
			if (rawKey instanceof JSONObject) {
				includeStatus.put(((JSONObject) rawKey).getString("text"), new IncludeStatus());
			}
		}
		return includeStatus;
	}

	@Override
	protected String doApply(String rawJson) {
		JSONObject json = new JSONObject(rawJson);
		// The element is read from a separate parse, so its "keys" array keeps its original
		// positions after the copy being written gets the filtered keys.
		JSONObject element = new JSONObject(rawJson).getJSONObject("content").getJSONArray("elements").getJSONObject(0);
		JSONObject newElement = json.getJSONObject("content").getJSONArray("elements").getJSONObject(0);
		JSONArray includedKeys = new JSONArray();

		// find keys to include
		JSONArray keys = element.getJSONArray("keys");
		for (Object rawKey : keys) {
			if (config.get(((JSONObject) rawKey).getString("text")).isIncluded()) {
				includedKeys.put(rawKey);
			}
		}
		// put new keys into new element
		newElement.put("keys", includedKeys);

		if (element.get("values") instanceof JSONArray) {
			// add only included values to the new array
			JSONArray includedValues = new JSONArray();
			for (Object rawBar : element.getJSONArray("values")) {
				JSONArray includedBar = new JSONArray();
				// A bar that is not an array still adds an empty array, so the number of bars
				// stays the same.
				if (rawBar instanceof JSONArray) {
					JSONArray bar = (JSONArray) rawBar;
					for (int i = 0; i < bar.length(); i++) {
						// Bar part i belongs to key i. With keys A, B, C and B excluded, a bar of
						// three parts keeps parts 0 and 2.
						if (config.get(keys.getJSONObject(i).getString("text")).isIncluded()) {
							includedBar.put(bar.getJSONObject(i));
						}
					}
				}
				includedValues.put(includedBar);
			}

			// add included values to the element
			newElement.put("values", includedValues);
		}

		return json.toString();
	}
}
