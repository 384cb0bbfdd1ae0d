package com.selvavia.notification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selvavia.net.ApiException;
import com.selvavia.net.RESTService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Support class defining methods needed for Push Notifications.
 * 
 */
public class PushNotificationHandler extends RESTService {

	private static final String REG_ID_PROPERTY = "NOTIFICATION_REGISTRATION_ID";
	private static final String REGISTERED_APP_VERSION_PROPERTY = "REGISTERED_APP_VERSION";
	private static final String TAG = "Notifications";

	/**
	 * Must match the sender configured for the server that sends the pushes.
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Registers or re-announces this device's GCM ID with the server for the logged-in user.
	 */
	public void registerUser(final Activity activity) {
		// GPS popups need to run on the UI thread
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Check device for Play Services APK. If check succeeds, proceed with
				// GCM registration.
				if (checkPlayServices(activity)) {
					final String regId = getStoredRegistrationId(activity);
					// An empty ID means none is stored or the app version changed since it was
					// stored.
					if (regId.length() == 0) {
						// registration not stored, register to get a new ID
						registerInBackground(activity);
					} else {
						// ping server with the saved registration ID
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								// The stored ID is sent again so the server links it to the user
								// who has just logged in.
								sendRegistrationIdToBackend(regId);
								return null;
							}
						}.execute();
					}
				}
			}
		});
	}

	/**
	 * Sends the stored ID to the server off the UI thread. After an app update the stored ID reads
	 * as empty, and the empty string is sent.
	 */
	public void unregisterUser(final Context context, final Runnable callback) {
		// do all the async unregistration stuff, shouldn't block UI
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// unregister with our server
				HttpPost post = createHttpPostForPath("notifications/unregisterGCM");
				try {
					post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
							new BasicNameValuePair("registrationId",
									getStoredRegistrationId(context)))));
					getAsString(post, callback);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "Exception saving to server", e);
				} catch (ApiException e) {
					Log.e(TAG, "Failed to unregister", e);
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Checks if the device supports Play Services APK, i.e. Google push
	 * notifications.
	 * 
	 * @param activity
	 *            activity context required to open a dialog
	 * @return {@code true} if the device supports it, {@code false} otherwise
	 */
	private boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);
		// On any failure no registration is attempted in this call. A recoverable error only shows
		// a dialog.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// 9000 is the request code of the error dialog
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						9000)
						.show();
			} else {
				Log.i(TAG, "This device is not supported for push notifications.");
			}
			return false;
		}
		return true;
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(REG_ID_PROPERTY, regId);
		// The version is stored with the ID so getStoredRegistrationId can reject the ID after an
		// app update.
		editor.putInt(REGISTERED_APP_VERSION_PROPERTY, appVersion);
		editor.commit();
	}

	/**
	 * Gets the stored registration ID. Returns an empty string in case the ID
	 * is not stored or if the app version was modified, meaning that a new
	 * registration ID needs to be obtained.
	 * 
	 * @param context
	 *            context for accessing properties
	 * @return the stored registration ID, if present and the app version isn't
	 *         modified
	 */
	private String getStoredRegistrationId(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String registrationId = prefs.getString(REG_ID_PROPERTY, "");
		if (registrationId.length() == 0) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(REGISTERED_APP_VERSION_PROPERTY,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void registerInBackground(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(context);
					// Blocking network call; it must stay in doInBackground.
					String regId = gcm.register(SENDER_ID);

					boolean success = sendRegistrationIdToBackend(regId);
					// store only if the app server accepted the ID
					if (success) {
						storeRegistrationId(context, regId);
					}
				} catch (IOException ex) {
					Log.e(TAG, "Error registering with GCM", ex);
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Returns false only when the request could not be built or the API call failed; the response
	 * body is ignored.
	 */
	private boolean sendRegistrationIdToBackend(String regId) {
		HttpPost post = createHttpPostForPath("notifications/registerGCM");
		try {
			post.setEntity(new UrlEncodedFormEntity(Arrays
					.asList(new BasicNameValuePair("registrationId", regId))));
			getAsString(post);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Exception saving to server", e);
			return false;
		} catch (ApiException e) {
			Log.e(TAG, "Failed to register", e);
			return false;
		}
		return true;
	}

}
