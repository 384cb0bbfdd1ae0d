/*
 * Shows request failures on screen. An ApiException whose content contains timestamp_refused opens
 * a dialog when the activity is a FragmentActivity; any other ApiException posts a short toast to
 * the UI thread. Other exception types show nothing. Every path then calls customOnException,
 * which subclasses may override, and subclasses supply the Activity used throughout.
 */
package com.selvavia.loader.obj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.selvavia.R;
import com.selvavia.net.ApiException;

public abstract class ToastingResponseHandler implements FailableResponseHandler {

	@Override
	public void onException(Exception exception) {
		Log.i("TOAST", exception.getClass() + "");
		if (exception instanceof ApiException) {
			Log.i("TOAST", ((ApiException) exception).getCode() + "");
			
			ApiException apiEx = (ApiException) exception;
			// The null check keeps contains from throwing on an empty body; without a
			// FragmentActivity there is no support fragment manager, so the toast branch is taken
			// instead.
			if (apiEx.getContent() != null && apiEx.getContent().contains("timestamp_refused") && getActivity() instanceof FragmentActivity) {
				
				DialogFragment dialog = new TimestampErrorDialog();
				dialog.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "error_dialog");
				
			} else {
				
				// Posted with runOnUiThread so the toast is shown from the UI thread whatever
				// thread calls onException.
				getActivity().runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						Toast.makeText(
								getActivity().getApplicationContext(), 
								getActivity().getString(R.string.api_error_title), 
								Toast.LENGTH_SHORT).show();
					}
					
				});
				
			}
			
		}
		
		// Runs for every exception, shown or not, after the dialog is shown or the toast is
		// posted.
		customOnException();
	}
	
	protected void customOnException() {}
	
	/**
	 * The refused timestamp dialog; a public static class, so the system can re-create it.
	 */
	public static class TimestampErrorDialog extends DialogFragment {
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.api_error_title)
			.setMessage(R.string.api_error_timestamp)
			.setPositiveButton(R.string.ok, null)
			.create();
		}
		
	}
	
	protected abstract Activity getActivity();
	
}
