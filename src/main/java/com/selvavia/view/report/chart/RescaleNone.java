package com.selvavia.view.report.chart;

/**
 * A {@link RescaleHandler} implementation for views which don't support
 * rescaling.
 */
public class RescaleNone extends RescaleHandler {

	/**
	 * Creates a new instance.
	 * 
	 * @param rawJson raw JSON of the SelvaVia view
	 */
	public RescaleNone(String rawJson) {
		super(rawJson);
	}

	@Override
	protected RescaleSettings doBuildConfig(String rawJson) {
		// Only a default config, since nothing here can be rescaled.
		return new RescaleSettings();
	}

	@Override
	protected String doApply(String rawJson) {
		return rawJson;
	}

	@Override
	public boolean hasConfig() {
		// Always false, and doApply returns the JSON untouched.
		return false;
	}
}
