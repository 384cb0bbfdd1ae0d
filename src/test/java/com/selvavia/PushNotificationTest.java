package com.selvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.selvavia.activity.MainActivity;
import com.selvavia.activity.OnlineReportActivity;
import com.selvavia.activity.SelvaViaPreferenceActivity;
import com.selvavia.notification.GcmIntentService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends ServerTest {

	@Test
	public void commentMessageGivesANotificationThatOpensTheComments() {
		ServerTestSupport.login(Robolectric.buildActivity(MainActivity.class).setup().get(), "alice", "wonderland");
		assertTrue(server.received("registerGCM").get(0).startsWith("u1:com.selvavia:"));

		Context app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.selvavia")
				.putExtra("type", "report_comment").putExtra("report", "{\"id\":\"r1\",\"name\":\"Sales 2026\"}")
				.putExtra("userId", "u1").putExtra("userName", "Alice Adams").putExtra("comment", "See Q4!");
		// with "Receive notifications" off, the message is dropped
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SelvaViaPreferenceActivity.NOTIFICATIONS_KEY, false).commit();
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		// never saved counts as on
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove(SelvaViaPreferenceActivity.NOTIFICATIONS_KEY).commit();
		app.sendBroadcast(push);
		AppTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent message = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), message.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, message).create().startCommand(0, 1);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AppTestSupport.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("New comment on Sales 2026", shadowOf(notification).getContentTitle().toString());
		assertEquals("Alice Adams commented on Sales 2026", shadowOf(notification).getContentText().toString());
		assertEquals("Alice Adams: See Q4!", shadowOf(notification).getBigText().toString());
		assertNotNull(notification.getLargeIcon());

		List<Intent> stack = List.of(shadowOf(notification.contentIntent).getSavedIntents());
		Intent open = stack.get(stack.size() - 1);
		assertEquals(OnlineReportActivity.class.getName(), open.getComponent().getClassName());
		OnlineReportActivity report = Robolectric.buildActivity(OnlineReportActivity.class, open).setup().visible().get();
		AppTestSupport.waitFor(() -> report.getSupportFragmentManager().findFragmentByTag("comments_dialog") != null
				&& Views.texts(((DialogFragment) report.getSupportFragmentManager().findFragmentByTag("comments_dialog")).getView())
						.contains("Q4 looks strong."));
	}
}
