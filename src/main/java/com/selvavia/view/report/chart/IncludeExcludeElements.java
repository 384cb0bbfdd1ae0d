package com.selvavia.view.report.chart;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Config handler for including/excluding elements of a chart. Each included/excluded element has a unique text.
 */
public class IncludeExcludeElements extends IncludeExcludeHandler {

	/**
	 * Builds the config from the element texts of content.elements.
	 */
	public IncludeExcludeElements(String rawJson) {
		super(rawJson);
	}

	@Override
	public boolean hasConfig() {
		return true;
	}

	@Override
	protected Map<String, IncludeStatus> doBuildConfig(String rawJson) {
		Map<String, IncludeStatus> includeStatus = new LinkedHashMap<String, IncludeStatus>();
		for (Object rawElement : getElements(rawJson)) {
			if (rawElement instanceof JSONObject) {
				// Keys keep array order. A repeated text keeps one entry, so elements sharing a
				// text share one status.
				includeStatus.put(((JSONObject) rawElement).getString("text"), new IncludeStatus());
			}
		}
		return includeStatus;
	}

	@Override
	protected String doApply(String rawJson) {
		JSONObject json = new JSONObject(rawJson);
		// The elements are read from a separate parse of rawJson, so only json is changed.
		JSONArray elements = new JSONObject(rawJson).getJSONObject("content").getJSONArray("elements");
		JSONArray included = new JSONArray();

		// add only included elements to the new array
		for (Object rawElement : elements) {
			// Entries that are not objects are left out of the new array.
			if (rawElement instanceof JSONObject) {
				JSONObject element = (JSONObject) rawElement;
				if (config.get(element.getString("text")).isIncluded()) {
					included.put(element);
				}
			}
		}
		// replace elements with new array
		json.getJSONObject("content").put("elements", included);

		return json.toString();
	}
}
