/*
 * Lists every stored dashboard and loads dashboard thumbnails, with each piece of work run on the
 * shared storage executor. load reads all rows of DASHBOARD, merges each row's demo flag and id
 * into its stored JSON, and returns them as a single page. The thumbnail loader hands a Bitmap, or
 * null, to the caller's ImageResponse.
 */
package com.selvavia.loader.storage;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selvavia.loader.DashboardsLoader;
import com.selvavia.loader.ImageLoader;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.util.OperationExecutor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

public class StorageDashboardsLoaders extends BaseStorageLoader implements DashboardsLoader {

	private final Context context;
	private final OperationExecutor executor;

	public StorageDashboardsLoaders(Context context) {
		this.context = context;
		this.executor = StorageDashboards.getExecutor();
	}

	@Override
	public void load(final FailableResponseHandler responseHandler) {
		// A plain Operation with no failure override, so responseHandler.onException is never
		// called from here.
		executor.submit(new OperationExecutor.Operation<JSONObject>() {

			@Override
			public JSONObject execute() {
				Cursor cursor = StorageDashboards.getDB(context).query(
						"DASHBOARD", 
						new String[] {"DASHBOARD_ID", "DEMO", "DATA"}, 
						null, null, null, null, null);
				JSONObject part = new JSONObject();
				JSONArray dashboards = new JSONArray();
				
				if (cursor.moveToFirst()) {
					do {
						// Columns follow the projection order: id, demo flag, stored JSON.
						int storageId = cursor.getInt(0);
						// True only when the value is exactly 1; 0 or 2 both read as false.
						boolean isDemo = cursor.getInt(1) == 1;
						String data = cursor.getString(2);
						JSONObject dashboard = new JSONObject(data);
						// demo and storageId are written into each dashboard's own JSON before it
						// is listed.
						dashboard.put("demo", isDemo);
						dashboard.put("storageId", storageId);
						dashboards.put(dashboard);
					} while (cursor.moveToNext());
				}
				cursor.close();
				
				part.put("dashboards", dashboards);
				// The whole table comes back as one page starting at offset 0, with size equal to
				// the rows read; an empty table gives an empty array and size 0.
				part.put("offset", 0);
				part.put("size", dashboards.length());
				return part;
			}
			
			@Override
			public void onResult(JSONObject result) {
				responseHandler.onSuccess(new RequestResponse(result));
			}
			
		});
	}

	/**
	 * Looks for a saved thumbnail file, else a bundled demo asset with the same id; onThumbnail
	 * gets null when no stream opens or decoding fails.
	 */
	private ImageLoader thumbnailsLoader = new ImageLoader() {
		
		@Override
		public Future<?> loadImage(final String id, final ImageLoader.ImageResponse imageResponse) {
			
			return executor.submit(new OperationExecutor.Operation<Bitmap>() {
				
				@Override
				public Bitmap execute() {
					InputStream is = null;
					// The id is inserted as given: id 12 tries dashboard_thumbnail_12.png, then
					// demo/dashboard_thumbnails/12.png.
					try {
						is = context.openFileInput("dashboard_thumbnail_" + id + ".png");
					} catch (FileNotFoundException e) {
						// try demo
					}
					try {
						if (is == null) {
							is = context.getAssets().open("demo/dashboard_thumbnails/" + id + ".png");
						}
					} catch (Exception e) {
						// do nothing
					}
					if (is != null) {
						try {
							// decodeStream returns null for data it cannot decode, and the stream
							// is closed either way.
							return BitmapFactory.decodeStream(is);
						} catch(Exception e) {
							Log.d("DashboardThumbnailsLoader", "Cannot decode thumbnail stream", e);
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								// nothing left to release
							}
						}
					}
					return null;
				}
				
				@Override
				public void onResult(Bitmap result) {
					imageResponse.onThumbnail(result);
				}
				
			});
		}
		
		@Override
		public void shutdown() {}
		
	};
	
	@Override
	public ImageLoader getThumbnailsLoader() {
		return thumbnailsLoader;
	}

	/**
	 * Does nothing; the executor is the shared one from StorageDashboards.
	 */
	@Override
	public void shutdown() {
		
	}
	
}
