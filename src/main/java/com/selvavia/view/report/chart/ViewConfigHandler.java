package com.selvavia.view.report.chart;

import android.util.Log;

import java.util.List;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Handles reading and application of JSON configuration actions. The JSON
 * provided at construction is the one from the report's content endpoint.
 */
public abstract class ViewConfigHandler<T> {

	/**
	 * Checks if all of the view types in the provided elements JSON are in the
	 * accepted list.
	 * 
	 * @param elements the view elements JSON
	 * @param acceptedTypes types to be accepted
	 * @return <tt>true</tt> if all view types are supported
	 */
	protected static boolean typeIn(JSONArray elements, List<String> acceptedTypes) {
		for (Object object : elements) {
			// Non-object entries are skipped. An empty array returns true, so any type list
			// accepts it.
			if (object instanceof JSONObject && !acceptedTypes.contains(((JSONObject) object).getString("type"))) {
				return false;
			}
		}
		return true;
	}

	/** Original view JSON. */
	private final String rawJson;
	/** Current backing config. */
	protected final T config;

	/**
	 * Creates a new instance.
	 * 
	 * @param rawJson raw JSON to be applied and modified
	 */
	protected ViewConfigHandler(String rawJson) {
		this.rawJson = rawJson;
		// buildConfig calls the subclass's doBuildConfig while the subclass constructor has not
		// yet run.
		this.config = buildConfig();
	}

	/**
	 * Applies the current configuration to the provided raw JSON.
	 * 
	 * @param rawJson the JSON to be modified
	 * @return the JSON with current config applied
	 */
	public String apply(String rawJson) {
		try {
			// If doApply fails, the error is logged and the input is returned unchanged.
			rawJson = doApply(rawJson);
		} catch (RuntimeException e) {
			Log.e("JSON", "Failed to parse JSON", e);
		}
		return rawJson;
	}

	/**
	 * Applies the current configuration to the original raw JSON.
	 * 
	 * @return the JSON with current config applied
	 */
	public String apply() {
		// Always starts from the JSON given at construction, so repeated applies don't stack
		// changes.
		return apply(rawJson);
	}

	/**
	 * Builds the backing config from the raw JSON, or uses an empty config if
	 * there is a JSON parse error.
	 * 
	 * @return the built config
	 */
	private T buildConfig() {
		try {
			return doBuildConfig(rawJson);
		} catch (RuntimeException e) {
			Log.e("JSON", "Failed to parse JSON", e);
			// Any runtime failure while building falls back to buildEmpty, so config is never left
			// unset.
			return buildEmpty();
		}
	}

	public T getConfig() {
		return config;
	}

	/**
	 * Checks if there is any config to apply to the view. If there isn't, this
	 * handler provides no functionality.
	 * 
	 * @return <tt>true</tt> if this handler provides any functionality
	 */
	public abstract boolean hasConfig();

	/**
	 * Builds a new empty config instance. Used when more sensible default
	 * values couldn't be set, or when there is a JSON parse error.
	 * 
	 * @return an empty config
	 */
	protected abstract T buildEmpty();

	/**
	 * Builds the backing config.
	 * 
	 * @param rawJson raw JSON to be used to build the config
	 * @return the built config
	 */
	protected abstract T doBuildConfig(String rawJson);

	/**
	 * Applies all config elements to the provided JSON.
	 * 
	 * @param rawJson raw SelvaVia JSON to be modified
	 * @return the modified JSON
	 */
	protected abstract String doApply(String rawJson);
}
