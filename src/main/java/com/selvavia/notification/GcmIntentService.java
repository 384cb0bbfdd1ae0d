/*
 * Turns incoming cloud messages into notifications. Only messages of type "report_comment" are
 * handled: the report JSON is parsed, the commenting user's image is loaded, and then a
 * notification is posted that opens OnlineReportActivity on its comments. The wake lock taken by
 * GcmBroadcastReceiver is released either in the finally block or inside the image callback, and
 * the completesAsync flag decides which one.
 */
package com.selvavia.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.selvavia.R;
import com.selvavia.activity.OnlineReportActivity;
import com.selvavia.loader.ImageLoader;
import com.selvavia.loader.backend.BackendImageLoaderImpl;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.apache.tapestry5.json.JSONObject;

public class GcmIntentService extends IntentService {

	private final ImageLoader imageLoader = new BackendImageLoaderImpl(
			BackendImageLoaderImpl.Type.USER);

	/**
	 * Static, so the count is shared across service instances. It starts at 1 and rises by one per
	 * notification, which gives each notification its own id, so a new one doesn't replace the
	 * last.
	 */
	private static int nextId = 1;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// While false, the finally block releases the wake lock. Once true, the image callback is
		// the one that must release it.
		boolean completesAsync = false;
		try {
			if (!extras.isEmpty()
					&& GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
							.equals(messageType)) {
				String type = extras.getString("type");
				if ("report_comment".equals(type)) {
					// Parsed before completesAsync is set, so malformed JSON throws with the flag
					// still false and finally releases the wake lock.
					final JSONObject report = new JSONObject(
							extras.getString("report"));
					// don't complete wake now, wait for user image load
					completesAsync = true;
					imageLoader.loadImage(extras.getString("userId"),
							new ImageLoader.ImageResponse() {
								@Override
								public void onThumbnail(Bitmap userImage) {
									sendNotification(getString(
											R.string.notification_comment_title,
											report.getString("name")),
											getString(
													R.string.notification_comment_message,
													extras.getString("userName"),
													report.getString("name")),
											getString(
													R.string.notification_comment_fullText,
													extras.getString("userName"),
													extras.getString("comment")),
											userImage,
											new Intent(
													GcmIntentService.this,
													OnlineReportActivity.class)
													.putExtra(
															"report",
															report.toCompactString())
													.putExtra("action",
															"show_comments"));
									// Called only after the notification is posted, so the device
									// stays awake until the user image has arrived.
									GcmBroadcastReceiver
											.completeWakefulIntent(intent);
								}
							});
				}

			}
		} finally {
			// normal behavior - immediately complete wake if task is
			// synchronous
			if (!completesAsync) {
				GcmBroadcastReceiver.completeWakefulIntent(intent);
			}
		}
	}

	/**
	 * The parent stack of OnlineReportActivity goes below the target intent, so pressing Back from
	 * the report leads to its parent rather than out of the app.
	 */
	private void sendNotification(String contentTitle, String contentText,
			String bigText, Bitmap image, Intent targetIntent) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(OnlineReportActivity.class);
		stackBuilder.addNextIntent(targetIntent);
		// The notification's id as request code keeps each notification's intent apart.
		PendingIntent contentIntent = stackBuilder.getPendingIntent(nextId,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// The user image becomes the large icon, and the big text shows the full comment when
		// expanded. Auto-cancel dismisses the notification on tap.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.notification)
				.setLargeIcon(image).setContentTitle(contentTitle)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
				.setContentText(contentText).setAutoCancel(true);

		builder.setContentIntent(contentIntent);
		// The same value served as the request code above. For example, the first notification
		// uses 1 for both, and then nextId becomes 2.
		notificationManager.notify(nextId++, builder.build());
	}
}
