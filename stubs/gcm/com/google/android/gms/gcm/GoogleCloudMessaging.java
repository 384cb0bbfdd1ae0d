/*
 * Stand-in for Google Cloud Messaging's client class, which no public registry serves. register
 * gives this device a registration id of its own, kept for the process; getMessageType reads the
 * message type of a received push intent. Only the members the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Registration never contacts a server: register builds a local id from the package name and a
 * random UUID, and keeps it only for the process.
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging instance;

	private final Context context;
	private String registrationId;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * @return the registration id of this app on this device for the given senders
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("No sender id");
		}
		if (registrationId == null) {
			registrationId = context.getPackageName() + ":" + UUID.randomUUID();
		}
		return registrationId;
	}

	/**
	 * @return the type of the push message, {@link #MESSAGE_TYPE_MESSAGE} for a plain message
	 */
	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
