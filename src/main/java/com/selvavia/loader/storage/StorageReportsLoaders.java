/*
 * Builds the list of stored reports from the REPORT table and serves thumbnails for them. load
 * queries on the shared executor, parses each row's DATA as JSON, adds demo and storageId, and
 * caches the resulting object in the reports field. The thumbnail loader reads that cache, so load
 * must complete before loadImage runs or the cache is still null. A thumbnail comes from a private
 * file named after the report ID, otherwise from the first view image that opens in the demo
 * assets.
 */
package com.selvavia.loader.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selvavia.loader.ImageLoader;
import com.selvavia.loader.ReportsLoader;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.util.OperationExecutor;
import com.selvavia.util.OperationExecutor.Operation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Implementation of {@link ReportsLoader} that loads list of stored reports.
 */
public class StorageReportsLoaders extends BaseStorageLoader implements ReportsLoader {

	private final OperationExecutor executor;
	private final Context context;
	/**
	 * Cache of the last list built by load, written by the executor task and read by thumbnail
	 * tasks.
	 */
	private JSONObject reports;

	/**
	 * Creates a new loader that returns a list of stored reports.
	 * 
	 * @param activity
	 *            invoking activity
	 */
	public StorageReportsLoaders(Context activity) {
		this.context = activity;
		this.executor = StorageReports.getExecutor();
	}

	@Override
	public void load(final FailableResponseHandler responseHandler) {
		executor.submit(new Operation<JSONObject>() {

			@Override
			public JSONObject execute() {
				SQLiteDatabase database = StorageReports.getDB(context);
				// Rows are grouped by REPORT_ID, giving one entry per report, and ordered by
				// SAVED_WHEN.
				Cursor cursor = database.query("REPORT", new String[] { "STORAGE_ID", "DEMO", "DATA" }, null,
						null, "REPORT_ID", null, "SAVED_WHEN");
				
				JSONObject reportsListObject = new JSONObject();
				JSONArray reportsArray = new JSONArray();
				if(cursor.moveToFirst()) {
					do {
						int storageId = cursor.getInt(0);
						// Only the value 1 counts as a demo report; any other value yields false.
						boolean demo = cursor.getInt(1) == 1;
						String reportData = cursor.getString(2);
						// DATA must hold a JSON object; parsing throws otherwise.
						JSONObject reportObject = new JSONObject(reportData);
						reportObject.put("demo", demo);
						reportObject.put("storageId", storageId);
						reportsArray.put(reportObject);
					} while(cursor.moveToNext());
				}
				cursor.close();
				reportsListObject.put("reports", reportsArray);
				// The whole list is returned as one page: offset is always 0 and size is the entry
				// count, so three rows give size 3.
				reportsListObject.put("offset", 0);
				reportsListObject.put("size", reportsArray.length());
				// The list is cached in the field before being returned, which is what makes it
				// visible to loadImage.
				return reports = reportsListObject;
			}

			@Override
			public void onResult(JSONObject result) {
				responseHandler.onSuccess(new RequestResponse(result));
			}
		});
	}

	@Override
	public void shutdown() {
		// noop
	}

	@Override
	public ImageLoader getThumbnailsLoader() {
		return thumbnailsLoader;
	}

	private ImageLoader thumbnailsLoader = new ImageLoader() {

		@Override
		public void shutdown() {
		}

		@Override
		public Future<?> loadImage(final String id, final ImageResponse imageResponse) {
			return executor.submit(new Operation<Bitmap>() {

				@Override
				public Bitmap execute() {
					// read thumbnail
					InputStream stream = null;
					try {
						// The private file is tried first. A missing file is not an error: stream
						// stays null and the asset fallback below is tried.
						stream = context.openFileInput("report_thumbnail_" + id + ".png");
					} catch (FileNotFoundException e) {
					}
					// This throws if load has not yet stored a list, because the cache is still
					// null.
					JSONArray reports = StorageReportsLoaders.this.reports.getJSONArray("reports");

					for (int i = 0; i < reports.length(); i++) {
						JSONObject report = reports.getJSONObject(i);
						// The fallback is used only when the private file did not open, and only
						// for the report whose id matches the requested ID.
						if (stream == null && id.equals(report.opt("id").toString())) {
							// this is the report we're after
							JSONArray views = report.getJSONArray("views");
							for (int k = 0; k < views.length(); k++) {
								JSONObject view = views.getJSONObject(k);
								// Only reached when the private file did not open. The loop stops
								// at the first view whose asset opens.
								try {
									// check if one of the views has a thumbnail
									stream = context.getAssets().open(
											"demo/reports_thumbnails/view_" + view.opt("id").toString() + ".png");
								} catch (IOException e) {
									// thumbnail is missing or can't be read
								}
								if (stream != null) {
									break;
								}
							}
						}
					}

					if (stream != null) {
						// if we have a thumbnail, decode it
						try {
							// Decoding failures are logged and leave the method to return null;
							// the stream is closed either way.
							return BitmapFactory.decodeStream(stream);
						} catch (Exception e) {
							Log.d("ImageLoader", "Cannot decode thumbnail stream", e);
						} finally {
							try {
								stream.close();
							} catch (IOException e) {
								// nothing left to release
							}
						}
					}

					// With no file, no matching view image or failed decoding, the handler
					// receives null.
					return null;
				}

				@Override
				public void onResult(Bitmap result) {
					// The handler is called with whatever execute returned, including null.
					imageResponse.onThumbnail(result);
				}
			});
		}
	};

}
