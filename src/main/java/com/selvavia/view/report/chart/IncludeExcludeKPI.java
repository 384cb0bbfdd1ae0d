package com.selvavia.view.report.chart;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Config handler for including/excluding values of a KPI chart. Each included/excluded value has a unique text.
 */
public class IncludeExcludeKPI extends IncludeExcludeHandler {

	public IncludeExcludeKPI(String rawJson) {
		super(rawJson);
	}

	@Override
	public boolean hasConfig() {
		return true;
	}

	@Override
	protected Map<String, IncludeStatus> doBuildConfig(String rawJson) {
		Map<String, IncludeStatus> includeStatus = new LinkedHashMap<String, IncludeStatus>();
		// KPI JSON keeps its values at the top level, not under content. Keys are captions, and
		// duplicate captions share one status.
		for (Object rawValue : new JSONObject(rawJson).getJSONArray("values")) {
			if (rawValue instanceof JSONObject) {
				includeStatus.put(((JSONObject) rawValue).getString("caption"), new IncludeStatus());
			}
		}
		return includeStatus;
	}

	@Override
	protected String doApply(String rawJson) {
		JSONObject json = new JSONObject(rawJson);
		JSONArray oldValues = new JSONObject(rawJson).getJSONArray("values");
		JSONArray newValues = new JSONArray();

		// add only included values to the new arrays
		for (Object rawValue : oldValues) {
			// Values that are not objects are left out of the result.
			if (rawValue instanceof JSONObject) {
				JSONObject value = (JSONObject) rawValue;
				if (config.get(value.getString("caption")).isIncluded()) {
					newValues.put(rawValue);
				}
			}
		}

		// replace the dataset
		json.put("values", newValues);

		return json.toString();
	}
}
