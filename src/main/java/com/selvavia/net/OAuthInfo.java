package com.selvavia.net;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.selvavia.notification.PushNotificationHandler;

import java.security.SecureRandom;
import java.util.Random;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Stores authentication information for the current user.
 * 
 */
public class OAuthInfo {

	/**
	 * Kept per instance; login and logout reach it through the singleton, so registration and
	 * unregistration share one handler.
	 */
	private final PushNotificationHandler notificationHandler = new PushNotificationHandler();

	private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
	private static final String TOKEN_SECRET = "TOKEN_SECRET";
	private static final String SERVICE_URL = "SERVICE_URL";
	/**
	 * Used only when no service URL has been stored; init passes it through sanitizeServiceUrl
	 * like any stored value.
	 */
	private static final String DEFAULT_SERVICE_URL = "https://bi-cloud.example/";

	private String serviceURL;
	private String accessToken;
	private String tokenSecret;

	/**
	 * Shared by every consumer from getConsumer to generate nonces.
	 */
	private static final Random RANDOM = new SecureRandom();

	/**
	 * Initializes the object by taking values from preferences.
	 * 
	 * @param context
	 *            activity context required to access preferences
	 */
	public void init(Context context) {
		// Until this runs, every field is null, so isLoggedIn is false and the URL builders
		// produce strings starting with "null".
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		accessToken = preferences.getString(ACCESS_TOKEN, null);
		tokenSecret = preferences.getString(TOKEN_SECRET, null);
		serviceURL = sanitizeServiceUrl(preferences.getString(SERVICE_URL,
				DEFAULT_SERVICE_URL));
	}

	/**
	 * Gets the singleton instance of this object.
	 * 
	 * @return the singleton instance
	 */
	public static OAuthInfo get() {
		return OAuthSingleton.OAUTH;
	}

	/**
	 * Checks if the user is currently logged in.
	 * 
	 * @return {@code true} if login info is present
	 */
	public boolean isLoggedIn() {
		// Only the access token is checked; the secret is not.
		return accessToken != null;
	}

	/**
	 * Stores the requested authentication info to preferences.
	 * 
	 * @param context
	 *            activity context required to access preferences
	 * @param accessToken
	 *            access token to be stored
	 * @param tokenSecret
	 *            access token secret to be stored
	 */
	public void login(Activity context, String accessToken, String tokenSecret) {
		// Stored before registration so the in-memory state is set even if push registration never
		// happens. A null token clears the login and skips registration.
		storeToken(context, accessToken, tokenSecret);
		if (accessToken != null) {
			notificationHandler.registerUser(context);
		}
	}

	/**
	 * Stores the requested authentication info to preferences.
	 * 
	 * @param context
	 *            activity context required to access preferences
	 * @param accessToken
	 *            access token to be stored
	 * @param tokenSecret
	 *            access token secret to be stored
	 */
	private void storeToken(Context context, String accessToken,
			String tokenSecret) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(ACCESS_TOKEN, accessToken);
		editor.putString(TOKEN_SECRET, tokenSecret);
		// commit writes synchronously, so the values are on disk before the fields change.
		editor.commit();

		// store values in the object as well
		this.accessToken = accessToken;
		this.tokenSecret = tokenSecret;
	}

	/**
	 * Deletes the currently stored authentication info and unregisters the
	 * device for remote notifications.
	 * 
	 * @param context
	 *            context required to access preferences
	 * @param callback
	 *            operation on which the method should return after unregistered
	 *            was finished
	 */
	public void logout(final Context context, final Runnable callback) {
		if (isLoggedIn()) {
			notificationHandler.unregisterUser(context, new Runnable() {
				@Override
				public void run() {
					// Cleared only from the unregistration callback, so the session stays valid
					// until that runs.
					storeToken(context, null, null);
					if (callback != null) {
						// The callback may arrive on a background thread; posting to the main
						// looper lets callers touch UI.
						new Handler(context.getMainLooper()).post(callback);
					}
				}
			});
		} else if (callback != null) {
			new Handler(context.getMainLooper()).post(callback);
		}
	}

	/**
	 * Gets the OAuth consumer used to sign HTTP requests.
	 * 
	 * @return an OAuth consumer
	 */
	public OAuthConsumer getConsumer() {
		// A new consumer is built on each call and takes the token and secret current at that
		// moment.
		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
				"myKey", "mySecret") {
			@Override
			protected String generateNonce() {
				// nonce made from a random long
				return Long.toString(RANDOM.nextLong());
			}
		};
		consumer.setTokenWithSecret(accessToken, tokenSecret);
		return consumer;
	}

	/**
	 * Gets the URL of the service currently used by requests.
	 * 
	 * @return the service URL
	 */
	public String getServiceURL() {
		return serviceURL;
	}

	/**
	 * Sets the URL of the service to use for requests.
	 * 
	 * @param serviceURL
	 *            the new service URL
	 */
	public void setServiceURL(String serviceURL) {
		if (this.serviceURL == null && serviceURL != null
				|| !this.serviceURL.equals(serviceURL)) {
			// value not yet set or changed from current value
			this.serviceURL = sanitizeServiceUrl(serviceURL);
		}
	}

	public String getReportDetailURL(String reportId) {
		return String.format("%sbi/report/detail/%s", serviceURL, reportId);
	}

	public String getDashboardDetailURL(String dashboardId) {
		return String.format("%sbi/%s", serviceURL, dashboardId);
	}

	public String getServiceApiURL() {
		return serviceURL + "api/";
	}

	private String sanitizeServiceUrl(String serviceUrl) {
		// append a slash if missing
		if (serviceUrl != null && !serviceUrl.endsWith("/")) {
			serviceUrl += "/";
		}
		return serviceUrl;
	}

	/**
	 * Lazy-loaded singleton instance of the OAuth info object.
	 */
	private static class OAuthSingleton {
		/**
		 * Created on the first call to get(); JVM class initialization makes this thread-safe
		 * without locking.
		 */
		static final OAuthInfo OAUTH = new OAuthInfo();
	}

}
