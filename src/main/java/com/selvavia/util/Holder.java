package com.selvavia.util;

import android.webkit.JavascriptInterface;

/** Holder object for passing data between webview and Java. */
public class Holder {

	/**
	 * Public so Java can set it directly; script reads it through the annotated get method.
	 */
	public String value;

	/** Initialises the holder with no value. */
	public Holder() {
	}

	/**
	 * Initialises the holder with a given {@link #value}.
	 * 
	 * @param value the {@link #value}
	 */
	public Holder(String value) {
		this.value = value;
	}

	/**
	 * The value kept in this holder.
	 * @return the storage value
	 */
	@JavascriptInterface
	public String get() {
		return value;
	}

}
