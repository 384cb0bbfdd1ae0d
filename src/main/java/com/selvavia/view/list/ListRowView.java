/*
 * Wraps a ListItemView in a row that also loads a thumbnail asynchronously for the id it shows.
 * Each call to set fills the text at once, cancels any load still pending, shows the loading state
 * and starts a new load. That load's callback sets the bitmap and clears the pending task.
 */
package com.selvavia.view.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import com.selvavia.loader.ImageLoader;

import java.util.concurrent.Future;

@SuppressLint("ViewConstructor")
public class ListRowView extends RelativeLayout {

	private String associatedId;
	private Future<?> loadThumbnailTask;
	private final ImageLoader thumbnailsLoader;

	private final ListItemView listItemView;

	public ListRowView(Context context, ImageLoader thumbnailsLoader) {
		super(context);

		this.thumbnailsLoader = thumbnailsLoader;

		listItemView = new ListItemView(context);
		addView(listItemView);
	}

	public void set(String id, String name, Object updated) {
		associatedId = id;

		listItemView.setName(name);
		listItemView.setUpdated(updated);

		// A load still pending for the previous id is cancelled, with interruption, before the new
		// one starts.
		if (loadThumbnailTask != null) {
			loadThumbnailTask.cancel(true);
		}

		listItemView.setThumbnailLoading();
		loadThumbnailTask = thumbnailsLoader.loadImage(id,
				new ImageLoader.ImageResponse() {

					@Override
					public void onThumbnail(Bitmap bitmap) {
						listItemView.setThumbnail(bitmap);
						loadThumbnailTask = null;
					}
				});
	}

	public String getAssociatedId() {
		return associatedId;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}
}
