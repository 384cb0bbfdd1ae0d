package com.selvavia.view.report.chart;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Config handler for including/excluding elements of an hbar chart. Each included/excluded element has a unique text.
 */
public class IncludeExcludeHBar extends IncludeExcludeHandler {

	public IncludeExcludeHBar(String rawJson) {
		super(rawJson);
	}

	@Override
	public boolean hasConfig() {
		return true;
	}

	@Override
	protected Map<String, IncludeStatus> doBuildConfig(String rawJson) {
		Map<String, IncludeStatus> includeStatus = new LinkedHashMap<String, IncludeStatus>();
		// hbars are shown in the reverse order
		JSONArray labels = new JSONObject(rawJson).getJSONObject("content").getJSONObject("y_axis").getJSONObject(
				"labels").getJSONArray("labels");
		// Walking backwards puts the config in display order. For example, labels [A, B, C] give
		// the config order C, B, A.
		for (int i = labels.length() - 1; i >= 0; i--) {
			includeStatus.put(labels.getString(i), new IncludeStatus());
		}
		return includeStatus;
	}

	@Override
	protected String doApply(String rawJson) {
		JSONObject json = new JSONObject(rawJson);
		// values are shown in one array
		JSONArray oldValues = new JSONObject(rawJson).getJSONObject("content").getJSONArray("elements")
				.getJSONObject(0).getJSONArray("values");
		JSONArray newValuesReverse = new JSONArray();
		JSONArray oldLabels = new JSONObject(rawJson).getJSONObject("content").getJSONObject("y_axis")
				.getJSONObject("labels").getJSONArray("labels");
		JSONArray newLabels = new JSONArray();

		// add only included values and labels to the new arrays
		int i;
		for (i = 0; i < oldLabels.length(); i++) {
			// Labels with no matching value are still kept.
			if (config.get(oldLabels.getString(i)).isIncluded()) {
				newLabels.put(oldLabels.getString(i));
				if (oldValues.length() > i) {
					// Values are stored in the opposite order to labels, so label i pairs with
					// value length - i - 1. With 3 values, label 0 takes value 2.
					newValuesReverse.put(oldValues.get(oldValues.length() - i - 1));
				}
			}
		}

		// reverse the array
		// Values need to be reversed, because charts are expecting values starting at the bottom.
		JSONArray newValues = new JSONArray();
		for (i = newValuesReverse.length() - 1; i >= 0; i--) {
			newValues.put(newValuesReverse.get(i));
		}

		// replace the dataset
		json.getJSONObject("content").getJSONArray("elements").getJSONObject(0).put("values", newValues);
		// also replace labels and max value
		json.getJSONObject("content").getJSONObject("y_axis").getJSONObject("labels").put("labels", newLabels);
		// Max becomes the number of bars left. For example, keeping 2 of 3 bars gives max 2.
		json.getJSONObject("content").getJSONObject("y_axis").put("max", newValues.length());

		return json.toString();
	}
}
