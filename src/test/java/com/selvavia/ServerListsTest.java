/*
 * Checks that the main screen's tabs list the test server's reports and dashboards. setUp logs in,
 * and openFirstRow selects a tab, waits for its rows and the first thumbnail, checks the first
 * row's texts and taps it. Each test then checks which screen the tap started and the id in its
 * JSON extra.
 */
package com.selvavia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvavia.activity.MainActivity;
import com.selvavia.activity.OnlineDashboardActivity;
import com.selvavia.activity.OnlineReportActivity;

import org.apache.tapestry5.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerListsTest extends ServerTest {

	private MainActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ServerTestSupport.login(activity, "alice", "wonderland");
	}

	/** Selects the tab, waits for its rows and their thumbnails, taps the first row. */
	private Intent openFirstRow(int tab, String name, String updated) {
		activity.getSupportActionBar().getTabAt(tab).select();
		// A one-slot array lets the lambda store the list it finds, since a captured local must be
		// effectively final.
		ListView[] list = new ListView[1];
		// The list is ready only when it is found, holds both rows, and the first row's thumbnail
		// has turned into a loaded bitmap.
		AppTestSupport.waitFor(() -> (list[0] = Views.find(activity.getWindow().getDecorView(), ListView.class)) != null
				&& list[0].getCount() == 2
				&& ((ImageView) list[0].getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);
		// A row's first text is the name; the second is "Last updated: " followed by the time the
		// server gave.
		assertEquals(name, Views.texts(list[0].getChildAt(0)).get(0));
		assertEquals("Last updated: " + updated, Views.texts(list[0].getChildAt(0)).get(1));
		list[0].performItemClick(list[0].getChildAt(0), 0, 0);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void reportsTabListsTheServersReports() {
		// Tab 3 holds the reports; the first row opens r1 in the report screen.
		Intent intent = openFirstRow(3, "Sales 2026", "2026-12-01 10:00");
		assertEquals(OnlineReportActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("r1", new JSONObject(intent.getStringExtra("report")).getString("id"));
	}

	@Test
	public void dashboardsTabListsTheServersDashboards() {
		// Tab 2 holds the dashboards; the first row opens d1, updated 2026-12-02 09:15.
		Intent intent = openFirstRow(2, "Management", "2026-12-02 09:15");
		assertEquals(OnlineDashboardActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("d1", new JSONObject(intent.getStringExtra("dashboard")).getString("id"));
	}
}
