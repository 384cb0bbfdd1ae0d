/*
 * Forwards each push intent to GcmIntentService as a wakeful start, unless the notifications
 * preference is off.
 */
package com.selvavia.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.selvavia.activity.SelvaViaPreferenceActivity;

/**
 * Receives the push messages and hands them to {@link GcmIntentService}, keeping the device awake
 * until the service has handled them. Messages are dropped while notifications are switched off in
 * the settings (on when never saved, as the settings screen reads it).
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Returning here drops the message before any wake lock is taken, so nothing needs
		// releasing.
		if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SelvaViaPreferenceActivity.NOTIFICATIONS_KEY, true)) {
			return;
		}
		// The explicit component sends this same intent, extras included, to the service in this
		// package; startWakefulService holds a wake lock until completeWakefulIntent is called for
		// it.
		ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
	}
}
