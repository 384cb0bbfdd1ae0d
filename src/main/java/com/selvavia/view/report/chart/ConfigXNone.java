package com.selvavia.view.report.chart;

import java.util.Collections;
import java.util.Map;

/**
 * An "X-axis" include/exclude handler that does nothing (the view-type is not
 * supported for this kind of include/exclude)
 * 
 */
public class ConfigXNone extends ConfigXHandler {

	public ConfigXNone(String rawJson) {
		super(rawJson);
	}

	@Override
	protected Map<String, IncludeStatus> doBuildConfig(String rawJson) {
		return Collections.emptyMap();
	}

	@Override
	protected String doApply(String rawJson) {
		// Leaves the data unchanged; hasConfig is false, so no X-axis configuration is reported.
		return rawJson;
	}

	@Override
	public boolean hasConfig() {
		return false;
	}

}
