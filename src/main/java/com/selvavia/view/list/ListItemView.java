/*
 * Row layout that shows a thumbnail with a busy indicator, a name and a last-updated line. The
 * constructor looks up the child views once. Callers switch the thumbnail from its loading state
 * to an image. Measuring keeps the image frame as tall as the row is wide.
 */
package com.selvavia.view.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvavia.R;

/**
 * The list item view represents the layout of a list row.
 * 
 */
@SuppressLint("ViewConstructor")
public class ListItemView extends RelativeLayout {

	private final ProgressBar progressBar;
	private final ImageView imageView;
	private final TextView textView;
	private final TextView updatedView;

	public ListItemView(Context context) {
		super(context);
		// Inflating into this view attaches the layout's children here, so the findViewById
		// lookups below must come after it.
		inflate(context, R.layout.list_item_view, this);

		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		imageView = (ImageView) findViewById(R.id.thumbnail);
		textView = (TextView) findViewById(R.id.title);
		updatedView = (TextView) findViewById(R.id.updated);
	}
	
	/**
	 * Sets the view to a loading state until a thumbnail image has been set.
	 */
	public void setThumbnailLoading() {
		// show a busy indicator
		progressBar.setVisibility(View.VISIBLE);
		// remove any images
		imageView.setImageDrawable(null);
		// Leaves a transparent image, so the slot shows nothing until setThumbnail supplies a
		// bitmap.
		imageView.setImageResource(android.R.color.transparent);
	}

	public void setThumbnail(Bitmap bitmap) {
		// The indicator is hidden even for a null bitmap, which keeps the transparent image from
		// setThumbnailLoading.
		progressBar.setVisibility(View.INVISIBLE);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

	public void setName(String name) {
		textView.setText(name);
	}

	public void setUpdated(Object lastUpdated) {
		// A null value shows "-"; any other object goes through toString into the last-updated
		// string resource.
		String updatedText = lastUpdated == null ? "-" : lastUpdated.toString();
		updatedView.setText(getContext().getString(
				R.string.thumbnail_last_updated, updatedText));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sets the frame height to the width the parent offers, e.g. an exact 300 px width gives a
		// 300 px tall frame; this runs before super.onMeasure so the children measure with the new
		// height.
		findViewById(R.id.imageFrame)
				.getLayoutParams()
				.height = getDefaultSize(getSuggestedMinimumWidth(),
						widthMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
