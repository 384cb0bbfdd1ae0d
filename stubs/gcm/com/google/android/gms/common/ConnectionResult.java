/*
 * Stand-in for the Play services class of the same name, which no public registry serves.
 * Only the member the app uses.
 */
package com.google.android.gms.common;

/**
 * Defines only two of the real class's many status codes.
 */
public final class ConnectionResult {

	/** Play services are available. */
	public static final int SUCCESS = 0;

	/** Play services are missing from the device. */
	public static final int SERVICE_MISSING = 1;

	private ConnectionResult() {
	}
}
