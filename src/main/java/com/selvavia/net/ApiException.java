/*
 * Unchecked error for an API response outside 2xx, keeping the status code and body so callers can
 * act on the code and show the body; the message joins both.
 */
package com.selvavia.net;

/**
 * Thrown when the API answers a request with a status other than 2xx.
 */
public class ApiException extends RuntimeException {

	private static final long serialVersionUID = 4460232529471254872L;

	/** HTTP status code of the response. */
	private final int code;
	/** Body of the response. */
	private final String content;

	public ApiException(int code, String content) {
		super("API call failed with status " + code + ": " + content);
		this.code = code;
		this.content = content;
	}

	public int getCode() {
		return code;
	}

	public String getContent() {
		return content;
	}
}
