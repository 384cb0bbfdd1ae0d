/*
 * Owns the shared SQLite database and the single-thread executor through which stored-report
 * reads, stores and deletes run. On the first getDB call, getHelper copies a bundled database from
 * the app assets into the database path if no file is there yet. It then executes each line of an
 * init SQL asset against that database and keeps a fresh helper that later calls reuse. store and
 * delete wrap their operations as executor tasks, and delete runs its callback from onResult.
 */
package com.selvavia.loader.storage;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvavia.util.OperationExecutor;
import com.selvavia.util.OperationExecutor.Operation;
import com.selvavia.util.UIOperationExecutor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;

/**
 * Storage to store reports data on device into SQLite DB
 */
public class StorageReports {

	/**
	 * Static and shared by every storage loader; the underlying single thread runs submitted work
	 * one task at a time.
	 */
	private static OperationExecutor executor = new UIOperationExecutor(Executors.newSingleThreadExecutor());
	/**
	 * Created lazily by getHelper and reused for the rest of the process.
	 */
	private static SQLiteOpenHelper sqliteOpenHelper;

	/**
	 * Synchronized so that concurrent first calls cannot both copy the database and run the init
	 * script.
	 */
	private static synchronized SQLiteOpenHelper getHelper(Context activity) {
		if (sqliteOpenHelper == null) {
			String dbName = "reports_stored.sqlite";
			String dbPath = "demo/db/" + dbName;
			// The copy has to happen before the helper opens the file, so the helper finds the
			// bundled schema rather than an empty database.
			createDBIfNotExists(activity, dbName, dbPath);
			// Both callbacks are empty, so the helper never creates or migrates tables itself; the
			// schema comes only from the asset copy and the init script.
			sqliteOpenHelper = new SQLiteOpenHelper(activity, dbName, null, 2) {

				@Override
				public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
				}

				@Override
				public void onCreate(SQLiteDatabase db) {
				}
			};
			try {
				String initSql = readInputStreamAsString(activity.getAssets()
						.open("demo/db/reports_stored_init.sql"));
				// The script is split on newlines and each line is executed as one statement. A
				// statement spanning several lines would be broken apart. The script also runs
				// again on the first call in each new process, so its statements must tolerate an
				// existing database.
				String splits[] = initSql.split("\n");
				for (String line : splits) {
					sqliteOpenHelper.getWritableDatabase().execSQL(line);
				}

			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// The helper used for initialisation is closed and replaced by a new one with the same
			// name and version; callers get the replacement.
			sqliteOpenHelper.close();
			sqliteOpenHelper = new SQLiteOpenHelper(activity, dbName, null, 2) {

				@Override
				public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
				}

				@Override
				public void onCreate(SQLiteDatabase db) {
				}
			};
		}
		return sqliteOpenHelper;
	}

	/**
	 * Returns DB instance to be used in applications.
	 */
	public static SQLiteDatabase getDB(Context activity) {
		// Every caller receives the database from the one cached helper.
		return getHelper(activity).getWritableDatabase();
	}

	/**
	 * Stores report data into SQLite DB.
	 */
	public static void store(final Activity activity, final String reportId) {
		// The task's onResult is empty, so callers get no signal when the store finishes.
		executor.submit(new Operation<Void>() {

			@Override
			public Void execute() {
				new StoreReportOperation(activity, reportId).run();
				return null;
			}

			@Override
			public void onResult(Void result) {
			}
		});

	}

	/**
	 * Deletes the stored data in SQLite DB for a given report
	 * 
	 * @param onDeleted
	 *            runnable to be executed in UI thread after successful delete
	 */
	public static void delete(final Context context, final String reportId, final Runnable onDeleted) {
		executor.submit(new Operation<Void>() {

			@Override
			public Void execute() {
				new StoreDeleteReportOperation(context, reportId).run();
				return null;
			}

			@Override
			public void onResult(Void result) {
				onDeleted.run();
			}
		});
	}

	/** Returns {@link OperationExecutor} instance to submit SQLite operations **/
	public static OperationExecutor getExecutor() {
		return executor;
	}

	protected static void createDBIfNotExists(Context context, String dbName, String dbAssets) {

		// Resolves the file where Android keeps the database named dbName for this app.
		File databaseFileOnDevice = context.getDatabasePath(dbName);

		if (!databaseFileOnDevice.exists()) {
			InputStream databaseFileFromApplicationPackage = null;
			OutputStream databaseFileToApplicationData = null;
			try {
				// Parent directories are created first, because the stream below cannot create a
				// missing directory.
				databaseFileOnDevice.getParentFile().mkdirs();
				databaseFileOnDevice.createNewFile();
				databaseFileFromApplicationPackage = context.getAssets().open(dbAssets);
				databaseFileToApplicationData = new FileOutputStream(databaseFileOnDevice);

				copy(databaseFileFromApplicationPackage, databaseFileToApplicationData);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				// Both streams are closed whether or not the copy succeeded; exceptions from
				// closing are ignored.
				try {
					if (databaseFileFromApplicationPackage != null) {
						databaseFileFromApplicationPackage.close();
					}
					if (databaseFileToApplicationData != null) {
						databaseFileToApplicationData.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
		byte[] buffer = new byte[1024];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
	}

	private static String readInputStreamAsString(InputStream in) throws IOException {

		BufferedInputStream bis = null;
		ByteArrayOutputStream buf = new ByteArrayOutputStream(8 * 1024);
		try {
			bis = new BufferedInputStream(in, 8 * 1024);
			byte[] buffer = new byte[128];
			int l;
			// All bytes are gathered before decoding, so a multi-byte UTF-8 character split
			// between two reads is still decoded correctly.
			while ((l = bis.read(buffer)) > 0) {
				buf.write(buffer, 0, l);
			}
		} finally {
			in.close();
		}
		return buf.toString("UTF-8");
	}

	/** Shutdown executor and helper instances **/
	public void close() {
		// Stops the shared executor, interrupting running tasks, and closes the database through
		// the helper.
		executor.shutdownNow();
		if(sqliteOpenHelper != null) {
			sqliteOpenHelper.close();
		}

	}
}
