/*
 * Gives Robolectric tests two helpers. The first is a polling wait that advances the paused main
 * looper in 20 ms slices while background threads run in real time. The second resets static state
 * held by the storage classes and the session. resetApp belongs before each test, so an earlier
 * test's database helper or caches don't carry over.
 */
package com.selvavia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvavia.loader.storage.StorageDashboards;
import com.selvavia.loader.storage.StorageReports;
import com.selvavia.session.SessionStorage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Helpers of the app's tests: the app's background work runs on real threads and hands its
 * results to the main looper, which the tests run by hand.
 */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The looper idles before the check so that posted results can arrive, so even a
			// condition already true costs one 20 ms looper step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails the test on the first false check after ten seconds of wall-clock time.
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			try {
				// Sleeping gives the real worker threads time to finish before the next looper
				// slice.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Forgets what a previous test left in the app's static state. */
	public static void resetApp() throws Exception {
		for (Class<?> storage : new Class<?>[] { StorageReports.class, StorageDashboards.class }) {
			// The static sqliteOpenHelper is cleared by reflection, so no helper opened for an
			// earlier test's application stays in the field.
			Field helper = storage.getDeclaredField("sqliteOpenHelper");
			helper.setAccessible(true);
			helper.set(null, null);
		}
		SessionStorage.cleanReportCache();
		SessionStorage.cleanReportViewCache();
		SessionStorage.cleanReportViewHistory();
	}
}
