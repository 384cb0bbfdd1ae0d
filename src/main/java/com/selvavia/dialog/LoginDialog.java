package com.selvavia.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvavia.LoginService;
import com.selvavia.R;

/**
 * Dialog for logging in to the account.
 */
public class LoginDialog extends DialogFragment implements TextView.OnEditorActionListener {

	private Button loginButton;

	private EditText usernameEdit;
	private EditText passwordEdit;
	private Runnable loginCallback;

	// service used to log in
	private LoginService loginService = new LoginService();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.login_title);

		View view = inflater.inflate(R.layout.login, container);
		// set up the bottom cancel button
		Button cancelButton = (Button) view.findViewById(R.id.cancel_bottom);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// set up the login button
		loginButton = (Button) view.findViewById(R.id.login_button);
		usernameEdit = (EditText) view.findViewById(R.id.usernameEdit);
		passwordEdit = (EditText) view.findViewById(R.id.passwordEdit);

		// if stored credentials exist, use them
		loginService.loadCredentials(getActivity(), usernameEdit, passwordEdit);

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});

		// remove password when changing username
		usernameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// NOOP
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// NOOP
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any username edit, even one character, clears the password so it is never
				// submitted with a different username.
				passwordEdit.setText(null);
			}
		});

		// handle the done button on keyboard
		passwordEdit.setOnEditorActionListener(this);

		// show the keyboard when the dialog opens
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return view;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// if the done button is clicked
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			login();
			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Called after super so the fragment is torn down before the service it used is shut down.
		loginService.shutdown();
	}

	/**
	 * Sets a callback to be run when login is completed successfully.
	 * 
	 * @param loginCallback task to execute after logging in
	 */
	public void setLoginCallback(Runnable loginCallback) {
		this.loginCallback = loginCallback;
	}

	/** Collects the login info and sends off a call to log in with them. */
	private void login() {
		// disable all components
		loginButton.setEnabled(false);
		// Inputs stay disabled while the request is pending so the login is not sent twice; only
		// fail() re-enables them.
		usernameEdit.setEnabled(false);
		passwordEdit.setEnabled(false);

		loginService.login(getActivity(), usernameEdit.getText().toString(), passwordEdit.getText().toString(),
				new LoginService.LoginResponse() {

					@Override
					public void success() {
						// Dismiss runs first, so the callback runs after the dialog is closing.
						dismiss();
						if (loginCallback != null) {
							loginCallback.run();
						}
					}

					@Override
					public void fail(LoginService.LoginError error) {
						// display a toast, re-enable components
						Toast.makeText(getActivity(), getMessage(error), Toast.LENGTH_LONG).show();
						loginButton.setEnabled(true);
						usernameEdit.setEnabled(true);
						passwordEdit.setEnabled(true);
					}

					/** Returns the correct message to display. */
					private String getMessage(LoginService.LoginError error) {
						switch (error.type) {
						case PICCOLO_NOT_ENABLED:
							return getString(R.string.login_error_piccolo_disabled) + ".";
						case DOMAIN_EXPIRED:
							return getString(R.string.login_error_domain_expired) + ".";
						case BAD_LOGIN:
							return getString(R.string.login_error_failed) + ". "
									+ getString(R.string.login_error_password) + ".";
						case DEACTIVATED:
							return getString(R.string.login_error_inactive) + ".";
						case TIMESTAMP_REFUSED:
							// Used as is, without the trailing period the other messages add.
							return getString(R.string.api_error_timestamp);
						case OTHER:
							return getString(R.string.login_error_failed) + ". "
									+ getString(R.string.login_error_response_code) + ": " + error.message;
						default:
							// Covers every error type not listed above and includes the raw error
							// message.
							return getString(R.string.login_error_exception) + ": " + error.message;
						}
					}
				});
	}
}
