package com.selvavia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.selvavia.net.OAuthInfo;

import biserver.BiServer;

import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the BI server stand-in for a test and points the app's service URL at it; helpers to log
 * in and to press menu items as a user does.
 */
public final class ServerTestSupport {

	/** The stand-in of the running test. */
	private static BiServer server;

	private ServerTestSupport() {
	}

	/** Starts the stand-in on a free port and stores its URL as the app's service URL. */
	public static BiServer startServer() throws Exception {
		AppTestSupport.resetApp();
		server = new BiServer(Path.of("stubs/bi-server/data"), 0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SERVICE_URL", server.getUrl()).commit();
		OAuthInfo.get().init(RuntimeEnvironment.getApplication());
		return server;
	}

	/** Logs in through the app's login service and waits for the push registration it starts. */
	public static void login(Activity activity, String username, String password) {
		// Counts the registrations made so far, so the wait below needs a registerGCM call made by
		// this login and not one left over from an earlier login.
		int registrations = server.received("registerGCM").size();
		// A one-element array, because the anonymous callback can only write through an
		// effectively final local.
		final boolean[] done = new boolean[1];
		new LoginService().login(activity, username, password, new LoginService.LoginResponse() {
			@Override
			public void success() {
				done[0] = true;
			}

			@Override
			public void fail(LoginService.LoginError error) {
				throw new AssertionError("login failed: " + error.type + " " + error.message);
			}
		});
		AppTestSupport.waitFor(() -> done[0] && server.received("registerGCM").size() > registrations);
	}

	/** Builds the activity's options menu as the action bar does. */
	public static Menu optionsMenu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		// Creating the panel and then preparing it follows the two calls the framework makes, so
		// items the activity enables or hides in its prepare step show their final state.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** @return the item of the menu with the given title */
	public static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals compares the title as a CharSequence, so a styled title still matches;
			// the first item that matches wins.
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Presses the options menu item with the given title. */
	public static void clickMenu(Activity activity, String title) {
		MenuItem item = item(optionsMenu(activity), title);
		// A disabled item fails the test instead of being pressed. invoke exists only on the
		// internal MenuItemImpl, which is the type of MenuBuilder's items, hence the cast below.
		assertTrue(title + " is disabled", item.isEnabled());
		((MenuItemImpl) item).invoke();
	}
}
