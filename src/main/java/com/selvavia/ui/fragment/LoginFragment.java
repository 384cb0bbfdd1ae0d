package com.selvavia.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvavia.R;

/**
 * A fragment containing a button to display the login dialog.
 */
public class LoginFragment extends Fragment {

	/** The runnable to be executed when the button is clicked, showing the login dialog */
	private final Runnable showLoginDialog;

	/**
	 * For the system's re-creation only; the activity, re-created too, replaces this fragment
	 * with one that has its runnable.
	 */
	public LoginFragment() {
		this(null);
	}

	public LoginFragment(Runnable showLoginDialog) {
		// Kept for the fragment's lifetime. Every click of the button runs it again.
		this.showLoginDialog = showLoginDialog;
	}

	@Override
	@SuppressWarnings("deprecation")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = container.getContext();
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// getColor(int) is deprecated from API 23, which is why the warning is suppressed.
		layout.setBackgroundColor(getResources().getColor(R.color.mainview_background));
		layout.setGravity(Gravity.CENTER);

		Button login = new Button(context);
		// The button is the only child, centred by the layout's gravity.
		login.setText(getString(R.string.login_required));
		login.setBackgroundColor(Color.WHITE);
		layout.addView(login);

		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoginDialog.run();
			}
		});

		return layout;
	}

}
