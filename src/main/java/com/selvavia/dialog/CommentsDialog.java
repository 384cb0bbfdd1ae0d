/*
 * Displays a report's comments in a list. A ViewSwitcher alternates between a loading child and
 * the list while the comments loader fetches them. Each response is stored in commentsPart and
 * read by a fresh ReportCommentsAdapter, whose rows are CommentView instances that show text,
 * author, a formatted time and a profile image loaded asynchronously. The add button opens
 * AddCommentDialog with the same loader and the reload runnable as its callback, so a successful
 * post refreshes the list. commentsLoader must be set before onCreateView runs, and it is shut
 * down in onDestroy.
 */
package com.selvavia.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selvavia.R;
import com.selvavia.loader.ImageLoader;
import com.selvavia.loader.ReportCommentsLoader;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ToastingResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Future;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Shows the report comments dialog, which appears as a list of all comments
 * currently attached to a report.
 * 
 */
public class CommentsDialog extends DialogFragment {

	private ReportCommentsLoader commentsLoader;
	private JSONObject commentsPart;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.comments_title);

		LayoutInflater baseContextInflater = (LayoutInflater) getActivity()
				.getBaseContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View view = baseContextInflater.inflate(R.layout.comments, container);

		final ViewSwitcher viewSwitcher = (ViewSwitcher) view
				.findViewById(R.id.viewSwitcher);
		final ListView listView = ((ListView) view
				.findViewById(R.id.commentsList));
		// Moves to the list child first, because each run of loadComments starts by stepping back
		// to the loading child and only onSuccess steps forward again.
		viewSwitcher.showNext();

		// Kept as one Runnable so it serves both the first load and the callback that
		// AddCommentDialog runs after a successful post.
		final Runnable loadComments = new Runnable() {
			@Override
			public void run() {
				// switch to the loading circle
				viewSwitcher.showPrevious();
				commentsLoader.loadComments(new ToastingResponseHandler() {
					@Override
					protected Activity getActivity() {
						return CommentsDialog.this.getActivity();
					}

					@Override
					public void onSuccess(RequestResponse response) {
						// The response must be stored before the adapter is built, because
						// ReportCommentsAdapter reads commentsPart in its field initializer.
						commentsPart = response.getAsJSON();
						listView.setAdapter(new ReportCommentsAdapter());
						viewSwitcher.showNext();
					}
				});
			}
		};
		loadComments.run();

		final Button button = (Button) view.findViewById(R.id.addComment);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				AddCommentDialog addCommentDialog = new AddCommentDialog();
				addCommentDialog.setCommentsLoader(commentsLoader);
				addCommentDialog.setCallback(loadComments);
				// The child dialog gets this dialog's loader, so the loader shut down in onDestroy
				// is the same one the child posts through.
				addCommentDialog.show(fm, "add_comment_dialog");
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		commentsLoader.shutdown();
	}

	/** Sets the comments loader which provides the data for the dialog. */
	public void setCommentsLoader(ReportCommentsLoader commentsLoader) {
		this.commentsLoader = commentsLoader;
	}

	/** View for a single comment. */
	private class CommentView extends RelativeLayout {

		/**
		 * Pending image request for this row, kept so that a recycled row can cancel it before
		 * asking for another author's picture.
		 */
		private Future<?> loadTask;
		private final ImageLoader loader;

		private CommentView(Context context, ImageLoader imageLoader) {
			super(context);
			this.loader = imageLoader;
			inflate(context, R.layout.comment, this);
		}

		/** Sets a text and user for the comment. */
		public void set(String comment, String user, Date when, String userId) {
			((TextView) findViewById(R.id.comment)).setText(comment);
			((TextView) findViewById(R.id.author)).setText(user);

			if (when != null) {
				String datePart = DateFormat.getDateFormat(
						getActivity().getApplicationContext()).format(when);
				String timePart = DateFormat.getTimeFormat(
						getActivity().getApplicationContext()).format(when);
				((TextView) findViewById(R.id.when)).setText(datePart + " "
						+ timePart);
			} else {
				((TextView) findViewById(R.id.when)).setText("");
			}

			if (userId != null) {
				if (loadTask != null) {
					// Cancels the earlier request before a new one starts for this row.
					loadTask.cancel(true);
				}
				findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
				loadTask = loader.loadImage(userId,
						new ImageLoader.ImageResponse() {
							@Override
							public void onThumbnail(Bitmap thumbnail) {
								((ImageView) findViewById(R.id.profile_image))
										.setImageBitmap(thumbnail);
								// Cleared once the thumbnail is shown, so a later set call does
								// not cancel a task that has already finished.
								CommentView.this.loadTask = null;
								findViewById(R.id.progressbar).setVisibility(
										View.INVISIBLE);
							}
						});
			} else {
				// No picture for this comment: a recycled row drops the previous author's.
				if (loadTask != null) {
					loadTask.cancel(true);
					loadTask = null;
				}
				findViewById(R.id.progressbar).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.profile_image)).setImageBitmap(null);
			}
		}
	}

	/**
	 * Pattern for the comment "when" strings: English day name, day, month name, year, 24-hour
	 * time and zone.
	 */
	private static final String RFC1123_DATE_FORMAT_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";

	/** Adapter for a list of comments. */
	private class ReportCommentsAdapter extends BaseAdapter {

		/**
		 * Read once when the adapter is created, so each adapter reflects a single response; each
		 * reload builds a new adapter.
		 */
		private final JSONArray comments = commentsPart
				.getJSONArray("comments");

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids do not tell rows apart.
			return 0;
		}

		@Override
		public JSONObject getItem(int position) {
			return comments.getJSONObject(position);
		}

		@Override
		public int getCount() {
			return comments.length();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentView commentView;
			// Reuses a recycled row only if it is a CommentView; otherwise it builds one with the
			// loader's image loader.
			if (convertView instanceof CommentView) {
				commentView = (CommentView) convertView;
			} else {
				commentView = new CommentView(parent.getContext(),
						commentsLoader.getImageLoader());
			}

			JSONObject comment = getItem(position);
			// opt yields null for an absent key, so a missing authorId takes the branch in set
			// that clears the picture.
			String text = (String) comment.opt("text");
			String author = (String) comment.opt("author");
			String authorId = (String) comment.opt("authorId");
			String whenString = null;
			Date when = null;
			try {
				// A comment without a date parses "" and, like an unparseable one, shows no time.
				whenString = comment.has("when") ? comment.getString("when") : "";
				// RFC 1123 dates use English day and month names
				when = new SimpleDateFormat(RFC1123_DATE_FORMAT_PATTERN, Locale.US)
						.parse(whenString);
			} catch (ParseException e) {
			}
			commentView.set(text, author, when, authorId);
			return commentView;
		}

	}
}
