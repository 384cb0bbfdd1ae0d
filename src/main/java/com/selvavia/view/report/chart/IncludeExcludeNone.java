package com.selvavia.view.report.chart;

import java.util.Collections;
import java.util.Map;

/**
 * Config handler for charts which do not support element inclusion.
 */
public class IncludeExcludeNone extends IncludeExcludeHandler {

	public IncludeExcludeNone(String rawJson) {
		super(rawJson);
	}

	@Override
	public boolean hasConfig() {
		// No include/exclude options are offered, and apply returns the JSON unchanged.
		return false;
	}

	@Override
	protected Map<String, IncludeStatus> doBuildConfig(String rawJson) {
		return Collections.emptyMap();
	}

	@Override
	protected String doApply(String rawJson) {
		// element exclusion is not supported, return JSON unmodified
		return rawJson;
	}
}
