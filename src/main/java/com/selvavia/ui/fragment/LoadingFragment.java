/*
 * Shows only a centered progress bar on the main view background while no content is ready; it
 * loads nothing and keeps no state.
 */
package com.selvavia.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selvavia.R;

/**
 * A fragment containing a loading bar when no content is actually there yet.
 */
public class LoadingFragment extends Fragment {

	@Override
	@SuppressWarnings("deprecation")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = container.getContext();
		ProgressBar progressBar = new ProgressBar(context);
		RelativeLayout layout = new RelativeLayout(context);
		// Resources.getColor(int) is deprecated, hence the suppression on the method.
		layout.setBackgroundColor(getResources().getColor(R.color.mainview_background));
		// Gravity on the layout centers its only child, so the progress bar needs no layout rules
		// of its own.
		layout.setGravity(Gravity.CENTER);
		layout.addView(progressBar);
		return layout;
	}

}
