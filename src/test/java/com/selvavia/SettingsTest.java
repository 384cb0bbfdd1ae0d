package com.selvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.selvavia.activity.MainActivity;
import com.selvavia.activity.SelvaViaPreferenceActivity;
import com.selvavia.net.OAuthInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTest {

	/** Types the text into the preference's dialog and presses OK. */
	private static void enter(EditTextPreference preference, String text) {
		preference.getEditText().setText(text);
		// onClick only records which button was pressed; onDismiss is what closes the dialog as
		// accepted and stores the text, so both calls are needed.
		preference.onClick(null, DialogInterface.BUTTON_POSITIVE);
		preference.onDismiss(null);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsKeepValidValuesOnly() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServerTestSupport.login(main, "alice", "wonderland");
		ServerTestSupport.clickMenu(main, "Settings");
		// The settings activity is built from the intent the menu click started, so it receives
		// whatever that intent carries.
		ActivityController<SelvaViaPreferenceActivity> controller = Robolectric.buildActivity(SelvaViaPreferenceActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		SelvaViaPreferenceActivity settings = controller.get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

		EditTextPreference url = (EditTextPreference) settings.findPreference("SERVICE_URL");
		assertEquals(server.getUrl(), url.getText());
		enter(url, "no url at all");
		// The latest dialog shown is the only visible sign that the text was refused, so the test
		// checks its title.
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid URL", shadowOf(refused).getTitle().toString());
		assertEquals(server.getUrl(), prefs.getString("SERVICE_URL", null));
		assertTrue(OAuthInfo.get().isLoggedIn());

		String sameServer = server.getUrl().replace("127.0.0.1", "localhost");
		enter(url, sameServer);
		assertEquals(sameServer, prefs.getString("SERVICE_URL", null));
		// The logout is not finished when enter returns, so the test waits for it instead of
		// checking at once.
		AppTestSupport.waitFor(() -> !OAuthInfo.get().isLoggedIn());
		assertEquals(1, server.received("unregisterGCM").size());
		assertEquals(sameServer, OAuthInfo.get().getServiceURL());

		((ListPreference) settings.findPreference("APP_LANGUAGE")).setValue("de");
		// Picking German must switch the locale of the activity's base context and start
		// MainActivity anew.
		assertEquals("de", settings.getBaseContext().getResources().getConfiguration().locale.getLanguage());
		assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		CheckBoxPreference notifications = (CheckBoxPreference) settings.findPreference("RECEIVE_NOTIFICATIONS");
		assertTrue(notifications.isChecked());
		notifications.setChecked(false);
		// The first activity is destroyed before a new one is built, which shows that the checkbox
		// state and the language summary come from stored preferences.
		controller.pause().stop().destroy();
		SelvaViaPreferenceActivity again = Robolectric.buildActivity(SelvaViaPreferenceActivity.class).setup().get();
		assertFalse(((CheckBoxPreference) again.findPreference("RECEIVE_NOTIFICATIONS")).isChecked());
		// The summary shows the display name of the chosen language, not its code.
		assertEquals("Deutsch", again.findPreference("APP_LANGUAGE").getSummary());
	}
}
