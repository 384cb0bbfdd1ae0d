/*
 * Owns the process-wide storage for saved dashboards: one SQLite helper and one background
 * executor, held in static fields. The first getDB call copies the bundled database asset into
 * place if it is absent, runs the bundled init SQL script, then reopens the file; later calls
 * reuse the same helper. store and delete queue their work on the same executor that the storage
 * loaders get through getExecutor.
 */
package com.selvavia.loader.storage;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvavia.util.OperationExecutor;
import com.selvavia.util.UIOperationExecutor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;

public class StorageDashboards {

	private static SQLiteOpenHelper sqliteOpenHelper;
	
	/**
	 * The single worker thread runs queued storage operations one at a time; UIOperationExecutor
	 * wraps it.
	 */
	private static OperationExecutor executor = new UIOperationExecutor(Executors.newSingleThreadExecutor());
	
	private StorageDashboards() {}
	
	/**
	 * synchronized so two threads calling getDB at once cannot both run the first-time setup.
	 */
	private static synchronized SQLiteOpenHelper getHelper(Context context) {
		if (sqliteOpenHelper == null) {
			// Copies the asset only when no file of that name exists yet, so data stored on later
			// runs is kept.
			createDBIfNotExists(context, "dashboards_stored.sqlite", "demo/db/dashboards_stored.sqlite");
			sqliteOpenHelper = new SQLiteOpenHelper(context, "dashboards_stored.sqlite", null, 2) {
			
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
				
				@Override
				public void onCreate(SQLiteDatabase db) {}
				
			};
			
			// run the init script line by line, then reopen the database
			try {
				// The script runs on every first open in a process, not only after a fresh copy,
				// so its statements must work on an existing schema and data; each line is
				// executed as one statement.
				for (String sql : readInputStreamAsString(context.getAssets().open("demo/db/dashboards_stored_init.sql")).split("\n")) {
					sqliteOpenHelper.getWritableDatabase().execSQL(sql);
				}
			} catch (IOException e) {
				// A failed read surfaces as an unchecked exception; sqliteOpenHelper is already
				// assigned, so a later call returns it without rerunning the script.
				throw new RuntimeException(e);
			}
			sqliteOpenHelper.close();
			
			// Later getDB calls open through this second helper; both use version 2 with empty
			// onCreate and onUpgrade, so the helper itself never changes the schema.
			sqliteOpenHelper = new SQLiteOpenHelper(context, "dashboards_stored.sqlite", null, 2) {
				
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion,
						int newVersion) {}
				
				@Override
				public void onCreate(SQLiteDatabase db) {}
				
			};
			
		}
		return sqliteOpenHelper;
	}
	
	public static SQLiteDatabase getDB(Context context) {
		return getHelper(context).getWritableDatabase();
	}
	
	/**
	 * Queues the store operation and reports nothing back to the caller.
	 */
	public static void store(Activity activity, String dashboardId) {
		executor.submit(new OperationExecutor.Operation<Void>() {

			@Override
			public Void execute() {
				new StoreDashboardOperation(activity, dashboardId).run();
				return null;
			}
			
			@Override
			public void onResult(Void result) {}

		});
	}
	
	/**
	 * callback runs from onResult after the delete operation finishes, and must not be null.
	 */
	public static void delete(Context context, String dashboardId, final Runnable callback) {
		executor.submit(new OperationExecutor.Operation<Void>() {

			@Override
			public Void execute() {
				new StoreDeleteDashboardOperation(context, dashboardId).run();
				return null;
			}
			
			@Override
			public void onResult(Void result) {
				callback.run();
			}

		});
	}
	
	public static OperationExecutor getExecutor() {
		return executor;
	}
	
	/**
	 * Creates the parent directories and an empty file, then fills it from the asset; both streams
	 * are closed whether or not the copy fails.
	 */
	protected static void createDBIfNotExists(Context context, String dbPath, String existingDb) {
		 File database = context.getDatabasePath(dbPath);
		 if (!database.exists()) {
			 InputStream input = null;
			 OutputStream output = null;
			 try {
				database.getParentFile().mkdirs();
				database.createNewFile();
				input = context.getAssets().open(existingDb);
				output = new FileOutputStream(database);
				copy(input, output);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				try {
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		 }
	}
	
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}
	
	private static String readInputStreamAsString(InputStream in)
			throws IOException {
	
	    BufferedInputStream bis = null;
	    ByteArrayOutputStream buf = new ByteArrayOutputStream(1024*8);
	    try {
	        bis = new BufferedInputStream(in, 1024*8);
	        byte[] buffer = new byte[128];
	        int len = 0;
	        // Stops at the first read returning 0 or -1, then decodes the collected bytes as
	        // UTF-8.
	        while ((len = bis.read(buffer)) > 0) {
	            buf.write(buffer, 0, len);
	        }
	    } finally {
	        in.close();
	    }
	    return buf.toString("UTF-8");
	}
	
	/**
	 * Calls shutdownNow on the shared executor and closes the helper if one was ever created.
	 */
	public void close() {
		executor.shutdownNow();
		if (sqliteOpenHelper != null)
			sqliteOpenHelper.close();
	}
	
}
