package com.selvavia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;

import com.selvavia.net.OAuthInfo;
import com.selvavia.net.RESTService;
import com.selvavia.util.Encryptor;

import java.util.Arrays;
import java.util.List;

import oauth.signpost.OAuth;
import oauth.signpost.http.HttpParameters;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Service that takes care of all login functionality. It allows logging in to
 * the server with a given username and password, and immediately executes it on
 * a separate thread. It also offers a callback to be notified of the login
 * process' success or failure. Moreover, it is responsible for persisting users'
 * credentials.
 */
public class LoginService extends RESTService {

	/**
	 * Field name for username parameter in login request.
	 */
	private static final String AUTH_USERNAME = "x_auth_username";
	/**
	 * Field name for password parameter in login request.
	 */
	private static final String AUTH_PASSWORD = "x_auth_password";
	/**
	 * Field name for auth mode parameter in login request.
	 */
	private static final String AUTH_MODE = "x_auth_mode";
	/**
	 * Currently active async task, or null if none is being executed.
	 */
	private AsyncTask<?, ?, ?> asyncTask;
	
	/**
	 * Attempts to log in to the server with the given username and password.
	 * The login is performed on a separate thread, the method returns
	 * immediately. The provided callback is notified of the operation's result.
	 * 
	 * @param activity activity
	 * @param username username
	 * @param password password
	 * @param loginResponse login callback
	 */
	public void login(final Activity activity, final String username, final String password, final LoginResponse loginResponse) {
		// The task is kept so that shutdown() can cancel a login that is still running.
		asyncTask = new AsyncTask<Void, Void, LoginError>() {
			@Override
			protected LoginError doInBackground(Void... params) {
				// The blocking request runs off the UI thread, and onPostExecute delivers the
				// result on the UI thread.
				return login(activity, username, password);
			}

			@Override
			protected void onPostExecute(LoginError reason) {
				// A null result means success. If shutdown() cancelled the task, onPostExecute is
				// not called and neither callback fires.
				if (reason == null) {
					loginResponse.success();
				} else {
					loginResponse.fail(reason);
				}
			}
		}.execute();
	}
	
	/**
	 * Attempts to log in to the server with the given username and password.
	 * If successful, it stores the obtained authentication tokens and saves
	 * the given username and password for future use. If the login fails for
	 * any reason, the cause is returned.
	 * 
	 * @param activity activity
	 * @param username username
	 * @param password password
	 * @return the error that occurred, or {@code null} if the login was
	 *         successful
	 */
	private LoginError login(Activity activity, String username, String password) {
	    try {
			// Username, password and a fixed "client_auth" mode are posted form-encoded as UTF-8
			// to the access-token endpoint of the configured service URL.
			final HttpPost request = new HttpPost(OAuthInfo.get().getServiceURL() + "oauth/accessToken");
			final List<BasicNameValuePair> params = Arrays.asList(
					new BasicNameValuePair(AUTH_USERNAME, username),
					new BasicNameValuePair(AUTH_PASSWORD, password),
					new BasicNameValuePair(AUTH_MODE, "client_auth"));
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			final HttpResponse response = execute(request);

			// A 400 or 403 is mapped by its oauth_problem field. If the problem is not listed, it
			// falls through to OTHER with the status code as the message.
			final int responseCode = response.getStatusLine().getStatusCode();	
			
			// Read the form-encoded response body to determine the problem
			if (responseCode == 403 || responseCode == 400) {
				final HttpParameters responseParams = OAuth.decodeForm(response.getEntity().getContent());
				if ("timestamp_refused".equals(responseParams.getFirst("oauth_problem"))) {
					return new LoginError(LoginErrorType.TIMESTAMP_REFUSED);
				} else if ("piccolo_not_enabled".equals(responseParams.getFirst("oauth_problem"))) {
					return new LoginError(LoginErrorType.PICCOLO_NOT_ENABLED);
				} else if ("domain_expired".equals(responseParams.getFirst("oauth_problem"))) {
					return new LoginError(LoginErrorType.DOMAIN_EXPIRED);
				} else if ("user_not_active".equals(responseParams.getFirst("oauth_problem"))) {
					return new LoginError(LoginErrorType.DEACTIVATED);
				}
			}
			
			// Only 401 is treated as a wrong username or password.
			if (responseCode == 401) {
				return new LoginError(LoginErrorType.BAD_LOGIN);
			} else if (responseCode == 200) {
				// Response body to retrieve token and secret
				final HttpParameters responseParams = OAuth.decodeForm(response.getEntity().getContent());
				// The token pair is stored first and the credentials are saved after it, so
				// credentials are persisted only after a 200 response.
				final String token = responseParams.getFirst("oauth_token");
				final String tokenSecret = responseParams.getFirst("oauth_token_secret");
				
				OAuthInfo.get().login(activity, token, tokenSecret);
				saveCredentials(activity, username, password);
			} else {
				return new LoginError(LoginErrorType.OTHER, "" + responseCode);
			}
			// Reached only on a 200 response.
			return null;
	    } catch (Exception e) {
	    	// Every thrown failure, from the network or from parsing the body, becomes an
	    	// EXCEPTION error. Its message is the exception's localized message, which may be
	    	// null.
	    	Log.i("LOGIN", "Login error", e);
	    	return new LoginError(LoginErrorType.EXCEPTION, e.getLocalizedMessage());
	    }

	}

	/**
	 * Saves the given username and password credentials to be retrievable later.
	 * 
	 * @param context context
	 * @param username username
	 * @param password password
	 */
	private void saveCredentials(Context context, String username, String password) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		
		// Credentials are stored under the same keys used as request field names, and only in the
		// form returned by Encryptor.
		editor.putString(AUTH_USERNAME, Encryptor.encrypt(username));
		editor.putString(AUTH_PASSWORD, Encryptor.encrypt(password));
		
		// apply() writes in the background, so this returns without waiting for the preferences to
		// reach storage.
		editor.apply();
	}

	/**
	 * Loads previously saved user credentials and loads them into the given
	 * input boxes.
	 * 
	 * @param context context
	 * @param usernameEdit username edit text
	 * @param passwordEdit password edit text
	 */
	public void loadCredentials(Context context, EditText usernameEdit, EditText passwordEdit) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// If nothing has been saved yet, Encryptor.decrypt receives null for both fields.
		usernameEdit.setText(Encryptor.decrypt(prefs.getString(AUTH_USERNAME, null)));
		passwordEdit.setText(Encryptor.decrypt(prefs.getString(AUTH_PASSWORD, null)));
	}

	/**
	 * {@inheritDoc}<br>
	 * Cancels the running login task and shuts down the service in the
	 * background.
	 */
	@Override
	public void shutdown() {
		if (asyncTask != null) {
			// Cancelling with interruption also interrupts a request that is in progress. The
			// parent shutdown then runs on a background thread so the caller is not blocked.
			asyncTask.cancel(true);
		}
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				LoginService.super.shutdown();
				return null;
			}
		}.execute();
	}

	/**
	 * Possible types of errors related to login. To obtain detailed information
	 * about the problem, take a look at {@link LoginError}.
	 */
	public enum LoginErrorType {
		/**
		 * Login is not enabled for this domain.
		 */
		PICCOLO_NOT_ENABLED,
		/**
		 * Domain has expired license.
		 */
		DOMAIN_EXPIRED,
		/**
		 * Bad username or password.
		 */
		BAD_LOGIN,
		/**
		 * Deactivated user account.
		 */
		DEACTIVATED,
		/**
		 * Server timestamp doesn't match our one.
		 */
		TIMESTAMP_REFUSED,
		
		/**
		 * Some other error occurred on the server, its code is passed on as
		 * the error message.
		 */
		OTHER,
		
		/**
		 * An error occurred inside the app.
		 */
		EXCEPTION
	}
	
	/**
	 * Description of the error that occurred during login.
	 */
	public class LoginError {
		/**
		 * Type of error that happened.
		 */
		public final LoginErrorType type;
		/**
		 * A message with details about the error.
		 */
		public final String message;

		/**
		 * Creates a login error with the given type, without customizing the
		 * error message (it will be empty).
		 * 
		 * @param type error type
		 */
		public LoginError(LoginErrorType type) {
			// The one-argument form gives an empty message, never null.
			this(type, "");
		}
		
		/**
		 * Creates a login error with the given type and error message. The
		 * error message should be customized every time the error type may
		 * be ambiguous.
		 * 
		 * @param type error type
		 * @param message specific error message when appropriate
		 */
		public LoginError(LoginErrorType type, String message) {
			this.type = type;
			this.message = message;
		}
	}

	/**
	 * Interface describing notification methods for callbacks.
	 */
	public interface LoginResponse {
		/**
		 * Callback method invoked when the login operation completes
		 * successfully. You can safely consider the user logged in and
		 * performed the resulting actions.
		 */
		public void success();
		/**
		 * Callback method invoked when the login operation fails. The cause of
		 * failure is passed as an argument, along with a message describing the
		 * error.
		 * 
		 * @param error error that occurred
		 */
		public void fail(LoginError error);
	}
	
}
