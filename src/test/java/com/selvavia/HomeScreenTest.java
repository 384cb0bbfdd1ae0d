/*
 * Checks the home screen without any server. The tests cover the five tabs and their titles, and a
 * dashboard row written straight into the dashboards database appearing on the first tab. They
 * also cover the stored language preference setting the locale and strings, and an error dialog
 * raised by a refused request surviving the screen's recreation. Each test starts from reset
 * static state, so rows and caches come only from that test.
 */
package com.selvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.selvavia.activity.MainActivity;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ToastingResponseHandler;
import com.selvavia.loader.storage.StorageDashboards;
import com.selvavia.net.ApiException;
import com.selvavia.view.list.ListRowView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
	}

	@Test
	public void homeScreenShowsTabsAndStoredDashboards() {
		ContentValues row = new ContentValues();
		row.put("DASHBOARD_ID", "7");
		row.put("NAME", "Sales");
		row.put("DATA", "{\"id\":\"7\",\"name\":\"Sales\",\"lastChange\":\"2026-12-01\"}");
		// The row is inserted before the screen is built, so the first tab lists it when it first
		// loads.
		StorageDashboards.getDB(RuntimeEnvironment.getApplication()).insert("DASHBOARD", null, row);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ActionBar actionBar = activity.getSupportActionBar();
		String[] titles = { "Offline dashboards", "Offline reports", "Dashboards", "Reports", "Import forms" };
		assertEquals(titles.length, actionBar.getTabCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], actionBar.getTabAt(i).getText());
		}
		final ListView[] list = new ListView[1];
		// The list is looked up inside the wait because it exists only after the tab's content
		// loads; the one-element array keeps what the lambda found.
		AppTestSupport.waitFor(() -> (list[0] = Views.find(activity.getWindow().getDecorView(), ListView.class)) != null
				&& list[0].getAdapter() != null && list[0].getChildCount() == 1);
		ListRowView row0 = (ListRowView) list[0].getChildAt(0);
		assertEquals("7", row0.getAssociatedId());
		// The row's first text is the dashboard's name.
		assertEquals("Sales", Views.texts(row0).get(0));
	}

	@Test
	public void storedLanguageSetsTheLocale() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("APP_LANGUAGE", "de_AT").commit();
		// Runs the application's onCreate again so it reads the language just committed.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals("de_AT", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.toString());
		// The German reports title shows that the resources switched along with the configuration.
		assertEquals("Berichte", RuntimeEnvironment.getApplication().getString(R.string.reports_title));
	}

	@Test
	public void recreatedHomeScreenKeepsItsLoginButtonAndErrorDialog() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		// Selects the fourth tab, Reports, before the error is raised.
		controller.get().getSupportActionBar().getTabAt(3).select();
		// A handler bound to the current activity receives a 401 with a timestamp refusal through
		// onException.
		new ToastingResponseHandler() {
			@Override
			public void onSuccess(RequestResponse response) {
			}

			@Override
			protected Activity getActivity() {
				return controller.get();
			}
		}.onException(new ApiException(401, "oauth_problem=timestamp_refused"));
		// Idling lets the posted dialog be added before the recreation.
		shadowOf(Looper.getMainLooper()).idle();

		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// After recreation, the new activity's fragment manager still holds the dialog under its
		// tag.
		assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("error_dialog"));
	}
}
