package com.selvavia.loader;

import android.graphics.Bitmap;

import java.util.concurrent.Future;

/**
 * A class responsible for loading images asynchronously.
 */
public interface ImageLoader {

	/**
	 * Initiates loading an image from the given URL.
	 * 
	 * @param url
	 *        address where the resource is located
	 * @param callback
	 *        callback to handle the result
	 * @return a handle that stops loading if canceled
	 */
	Future<?> loadImage(String url, ImageResponse callback);

	/**
	 * Stops all currently running image loads.
	 */
	void shutdown();

	/**
	 * Handles the result of the image load.
	 */
	public interface ImageResponse {

		/**
		 * Triggered when an image has been loaded.
		 * 
		 * @param thumbnail
		 *        loaded thumbnail image
		 */
		void onThumbnail(Bitmap thumbnail);

	}

}
