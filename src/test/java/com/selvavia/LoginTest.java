/*
 * Exercises logging in and out through the home screen's menu against the test server. A right
 * password stores a token and the credentials and loads the reports list. Wrong credentials each
 * show their own toast and leave the app logged out. Logging out unregisters and brings back the
 * login prompt. Helpers open the login dialog by its fragment tag, fill its fields and press its
 * button.
 */
package com.selvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.selvavia.activity.MainActivity;
import com.selvavia.net.OAuthInfo;
import com.selvavia.util.Encryptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {

	private MainActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
	}

	private View openLoginDialog() {
		ServerTestSupport.clickMenu(activity, "Login");
		AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("login_dialog") != null);
		// Returns the fragment's own view, whose fields the helpers fill.
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login_dialog")).getView();
	}

	private void submit(View dialog, String username, String password) {
		((EditText) dialog.findViewById(R.id.usernameEdit)).setText(username);
		((EditText) dialog.findViewById(R.id.passwordEdit)).setText(password);
		dialog.findViewById(R.id.login_button).performClick();
	}

	@Test
	public void rightPasswordLogsInStoresCredentialsAndShowsTheList() {
		// Tab 3, Reports, shows the login prompt while logged out.
		activity.getSupportActionBar().getTabAt(3).select();
		AppTestSupport.waitFor(() -> Views.texts(activity.getWindow().getDecorView())
				.contains("You need to log in to see this content."));

		submit(openLoginDialog(), "alice", "wonderland");
		// The server's reports list has two entries, so a count of 2 marks it fully loaded.
		AppTestSupport.waitFor(() -> OAuthInfo.get().isLoggedIn()
				&& Views.find(activity.getWindow().getDecorView(), ListView.class) != null
				&& Views.find(activity.getWindow().getDecorView(), ListView.class).getCount() == 2);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertTrue(prefs.getString("ACCESS_TOKEN", null) != null);
		// The stored username must differ from the plain text, while the stored password decrypts
		// back to it.
		assertNotEquals("alice", prefs.getString("x_auth_username", null));
		assertEquals("wonderland", Encryptor.decrypt(prefs.getString("x_auth_password", null)));
		// A successful login also sends exactly one registerGCM request.
		AppTestSupport.waitFor(() -> server.received("registerGCM").size() == 1);

		View again = openLoginDialog();
		// The reopened dialog fills both fields from the stored credentials.
		assertEquals("alice", ((EditText) again.findViewById(R.id.usernameEdit)).getText().toString());
		assertEquals("wonderland", ((EditText) again.findViewById(R.id.passwordEdit)).getText().toString());
	}

	@Test
	public void refusedLoginsShowTheDialogsErrorText() {
		View dialog = openLoginDialog();
		assertEquals("Username", ((EditText) dialog.findViewById(R.id.usernameEdit)).getHint().toString());
		assertEquals("Password", ((EditText) dialog.findViewById(R.id.passwordEdit)).getHint().toString());
		Button login = dialog.findViewById(R.id.login_button);
		// Each row holds a username, a password and the toast the server's refusal should bring.
		String[][] cases = { { "alice", "wrong", "Login failed. Wrong username or password." },
				{ "bob", "builder", "Your account is not active." },
				{ "carol", "christmas", "The licence of your domain has expired." } };
		for (String[] c : cases) {
			submit(dialog, c[0], c[1]);
			// Waiting for the button to be enabled again marks the end of each attempt before the
			// toast is read.
			AppTestSupport.waitFor(login::isEnabled);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(OAuthInfo.get().isLoggedIn());
	}

	@Test
	public void logoutUnregistersAndShowsTheLoginButton() {
		ServerTestSupport.login(activity, "alice", "wonderland");
		activity.getSupportActionBar().getTabAt(2).select();
		AppTestSupport.waitFor(() -> Views.find(activity.getWindow().getDecorView(), ListView.class) != null);

		ServerTestSupport.clickMenu(activity, "Logout");
		AppTestSupport.waitFor(() -> !OAuthInfo.get().isLoggedIn()
				&& Views.texts(activity.getWindow().getDecorView()).contains("You need to log in to see this content."));
		// Logout sends one unregisterGCM and removes the stored access token.
		assertEquals(1, server.received("unregisterGCM").size());
		assertEquals(null, PreferenceManager.getDefaultSharedPreferences(activity).getString("ACCESS_TOKEN", null));
	}
}
