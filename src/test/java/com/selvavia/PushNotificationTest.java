/*
 * Plays a push message through the app against the test server: after login it checks that the
 * device registered with the server. It then broadcasts a report-comment message twice, first with
 * notifications turned off and then with the setting unset. The service started by the broadcast
 * is run by hand, and the test checks the notifications it posts. Last, it checks where tapping
 * those notifications leads, both from a fresh start and while a report is already on top.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends ServerTest {

	@Test
	public void commentMessageGivesANotificationThatOpensTheComments() {
		ServerTestSupport.login(Robolectric.buildActivity(MainActivity.class).setup().get(), "alice", "wonderland");
		// Login sends the registration; the first value the server received starts with the user
		// id and the package name, joined by colons.
		assertTrue(server.received("registerGCM").get(0).startsWith("u1:com.selvavia:"));

		Context app = RuntimeEnvironment.getApplication();
		// The intent has the shape of a GCM delivery: the receive action with the package as its
		// category, plus the extras that describe a comment on report r1.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.selvavia")
				.putExtra("type", "report_comment").putExtra("report", "{\"id\":\"r1\",\"name\":\"Sales 2026\"}")
				.putExtra("userId", "u1").putExtra("userName", "Alice Adams").putExtra("comment", "See Q4!");
		// with "Receive notifications" off, the message is dropped
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SelvaViaPreferenceActivity.NOTIFICATIONS_KEY, false).commit();
		app.sendBroadcast(push);
		// Running the main looper delivers the broadcast, so an empty queue of started services
		// afterwards shows the message was dropped rather than not yet handled.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		// never saved counts as on
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove(SelvaViaPreferenceActivity.NOTIFICATIONS_KEY).commit();
		app.sendBroadcast(push);
		// With the key removed the receiver takes the default and starts a service, so this waits
		// until one is queued.
		AppTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent message = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), message.getComponent().getClassName());
		// The test creates and starts the service itself with the intent the receiver built; start
		// id 1 is for the first message.
		Robolectric.buildService(GcmIntentService.class, message).create().startCommand(0, 1);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AppTestSupport.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// Title and text both use the report name from the report JSON; the big text joins the
		// user name and the comment with ": ".
		assertEquals("New comment on Sales 2026", shadowOf(notification).getContentTitle().toString());
		assertEquals("Alice Adams commented on Sales 2026", shadowOf(notification).getContentText().toString());
		assertEquals("Alice Adams: See Q4!", shadowOf(notification).getBigText().toString());
		assertNotNull(notification.getLargeIcon());

		// a second comment, on another report, keeps the first notification's report
		Robolectric.buildService(GcmIntentService.class, new Intent(message).putExtra("report", "{\"id\":\"r2\",\"name\":\"Costs 2026\"}"))
				.create().startCommand(0, 2);
		// The second message, started with id 2, adds a notification instead of replacing the
		// first, so the count reaches two.
		AppTestSupport.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 2);
		Intent open = lastIntent(notification);
		assertEquals(OnlineReportActivity.class.getName(), open.getComponent().getClassName());
		// The first notification still opens r1 after the r2 message came in, so each notification
		// keeps the report it was posted for.
		assertTrue(open.getStringExtra("report").contains("r1"));
		Intent other = lastIntent(shadowOf(manager).getAllNotifications().get(1));
		assertTrue(other.getStringExtra("report").contains("r2"));

		// Opening the report from the notification shows the comments dialog, which fills with the
		// comments the test server holds for r1.
		ActivityController<OnlineReportActivity> controller = Robolectric.buildActivity(OnlineReportActivity.class, open).setup().visible();
		OnlineReportActivity report = controller.get();
		AppTestSupport.waitFor(() -> report.getSupportFragmentManager().findFragmentByTag("comments_dialog") != null
				&& Views.texts(((DialogFragment) report.getSupportFragmentManager().findFragmentByTag("comments_dialog")).getView())
						.contains("Q4 looks strong."));

		// the other notification, tapped while this report is on top, opens the other report
		controller.newIntent(other);
		// A new intent for another report makes the running screen finish itself and start a fresh
		// report screen for r2.
		assertTrue(report.isFinishing());
		assertTrue(shadowOf(report).getNextStartedActivity().getStringExtra("report").contains("r2"));
	}

	/**
	 * A PendingIntent may hold a stack of intents; the last saved one is the screen shown on top,
	 * and an empty stack would throw ArrayIndexOutOfBoundsException.
	 */
	private static Intent lastIntent(Notification notification) {
		Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
		return stack[stack.length - 1];
	}
}
