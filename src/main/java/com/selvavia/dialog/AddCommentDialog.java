package com.selvavia.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selvavia.R;
import com.selvavia.loader.ReportCommentsLoader;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ToastingResponseHandler;

/**
 * Shows the add-comment dialog, which appears as a way of entering a new
 * comment.
 * 
 */
public class AddCommentDialog extends DialogFragment {

	private ReportCommentsLoader commentsLoader;
	private Runnable callback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.new_comment_title);

		LayoutInflater baseContextInflater = (LayoutInflater) getActivity()
				.getBaseContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View view = baseContextInflater.inflate(R.layout.add_comment, container);

		final EditText text = (EditText) view.findViewById(R.id.commentText);

		final Button button = (Button) view
				.findViewById(R.id.submitComment);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disable input before posting so a second tap cannot send the same comment again
				// while the request is pending.
				button.setEnabled(false);
				text.setEnabled(false);
				commentsLoader.addComment(text.getText().toString(),
						new ToastingResponseHandler() {
							@Override
							protected Activity getActivity() {
								return AddCommentDialog.this.getActivity();
							}

							@Override
							protected void customOnException() {
								// The post failed: the comment can be edited and sent again. This
								// runs on the loader's thread, so the views are changed on theirs.
								button.post(new Runnable() {
									public void run() {
										button.setEnabled(true);
										text.setEnabled(true);
									}
								});
							}

							@Override
							public void onSuccess(RequestResponse response) {
								getDialog().dismiss();
								// Dismiss first, then notify; setCallback must have been called
								// before a comment succeeds, or this line throws.
								callback.run();
							}
						});
			}
		});

		return view;
	}

	/** Sets the loader which will be used to post the new comment. */
	public void setCommentsLoader(ReportCommentsLoader commentsLoader) {
		this.commentsLoader = commentsLoader;
	}

	/**
	 * Sets the callback which will be run if the comment is added successfully.
	 */
	public void setCallback(Runnable callback) {
		this.callback = callback;
	}
}
