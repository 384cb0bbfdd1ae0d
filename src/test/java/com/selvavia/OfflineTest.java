/*
 * Saves a report and a dashboard from their online screens into device storage, then stops the
 * server and opens the copies from the offline tabs. It checks that each view gets its stored data
 * and that reads of rows never stored fail. Storage writes go through an operation executor, so
 * storageDone queues an empty operation behind the save and waits for its result. Web views fetch
 * their data only once triggered, and what they receive is read from the "holder" JavaScript
 * interface. The last test deletes a saved copy through a row's long-press menu.
 */
package com.selvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.selvavia.activity.MainActivity;
import com.selvavia.activity.OfflineDashboardActivity;
import com.selvavia.activity.OfflineReportActivity;
import com.selvavia.activity.OnlineDashboardActivity;
import com.selvavia.activity.OnlineReportActivity;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.FromTo;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.storage.StorageDashboardLoader;
import com.selvavia.loader.storage.StorageDashboards;
import com.selvavia.loader.storage.StorageReportViewLoader;
import com.selvavia.loader.storage.StorageReports;
import com.selvavia.ui.view.TriggeringWebView;
import com.selvavia.util.Holder;
import com.selvavia.util.OperationExecutor;
import com.selvavia.view.report.chart.ChartViewFragment;
import com.selvavia.view.report.kpi.KPIViewFragment;
import com.selvavia.view.report.table.TableViewFragment;
import com.selvavia.view.report.text.TextContentViewFragment;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Saving from the online screens, then opening and deleting the copies with the server stopped. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends ServerTest {

	@Before
	public void setUp() {
		ServerTestSupport.login(Robolectric.buildActivity(MainActivity.class).setup().get(), "alice", "wonderland");
	}

	/** Waits until the storage worker has done what was given to it so far. */
	private static void storageDone(OperationExecutor executor) {
		// A one-element array lets the anonymous operation set the flag.
		boolean[] done = new boolean[1];
		executor.submit(new OperationExecutor.Operation<Void>() {
			@Override
			public Void execute() {
				return null;
			}

			@Override
			public void onResult(Void result) {
				done[0] = true;
			}
		});
		AppTestSupport.waitFor(() -> done[0]);
	}

	private void saveReport() {
		Intent intent = new Intent().putExtra("report", "{\"id\":\"r1\",\"name\":\"Sales 2026\"}");
		OnlineReportActivity online = Robolectric.buildActivity(OnlineReportActivity.class, intent).setup().get();
		// The report must be loaded, as shown by its text page, before Save has anything to store.
		ReportScreenTest.textPageShown(online, null);
		ServerTestSupport.clickMenu(online, "Save");
		// Save only queues the write, so the test waits on the reports storage executor.
		storageDone(StorageReports.getExecutor());
	}

	/** Opens the offline tab and its only row, with the server stopped. */
	private Intent openOfflineRow(int tab, String name) {
		// The server is stopped first, so everything afterwards must come from the device.
		server.stop();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		main.getSupportActionBar().getTabAt(tab).select();
		ListView[] list = new ListView[1];
		AppTestSupport.waitFor(() -> (list[0] = Views.find(main.getWindow().getDecorView(), ListView.class)) != null
				&& list[0].getChildCount() == 1);
		assertEquals(name, Views.texts(list[0]).get(0));
		list[0].performItemClick(list[0].getChildAt(0), 0, 0);
		// The row click only asks to start the offline activity; the test takes that intent and
		// builds the activity from it by hand.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Waits until a storage read that finds no stored row tells its handler so. */
	private static void reportsFailure(Consumer<FailableResponseHandler> load) {
		Exception[] failure = new Exception[1];
		load.accept(new FailableResponseHandler() {
			@Override
			public void onSuccess(RequestResponse response) {
			}

			@Override
			public void onException(Exception exception) {
				failure[0] = exception;
			}
		});
		// Only onException ends the wait, so a loader that answered with success would make the
		// wait fail.
		AppTestSupport.waitFor(() -> failure[0] != null);
	}

	private static String loadedHolder(WebView webView) {
		ReportScreenTest.trigger(webView);
		// The holder stays empty until the triggered view has been given its data.
		AppTestSupport.waitFor(() -> ((Holder) shadowOf(webView).getJavascriptInterface("holder")).get() != null);
		return ((Holder) shadowOf(webView).getJavascriptInterface("holder")).get();
	}

	@Test
	public void savedReportOpensWithItsViewsFromTheDevice() {
		saveReport();
		// Tab 1 lists the offline reports.
		Intent intent = openOfflineRow(1, "Sales 2026");
		assertEquals(OfflineReportActivity.class.getName(), intent.getComponent().getClassName());
		OfflineReportActivity offline = Robolectric.buildActivity(OfflineReportActivity.class, intent).setup().visible().get();
		// The text and table pages appear only after the stored report is read.
		AppTestSupport.waitFor(() -> ReportScreenTest.page(offline, TextContentViewFragment.class) != null
				&& ReportScreenTest.page(offline, TableViewFragment.class) != null);

		// The chart's loaded data must contain "North", and the KPI's must contain "Orders".
		assertTrue(loadedHolder((WebView) ReportScreenTest.content(ReportScreenTest.page(offline, ChartViewFragment.class))).contains("\"North\""));
		assertTrue(loadedHolder((WebView) ReportScreenTest.content(ReportScreenTest.page(offline, KPIViewFragment.class))).contains("Orders"));
		WebView text = (WebView) ReportScreenTest.content(ReportScreenTest.page(offline, TextContentViewFragment.class));
		AppTestSupport.waitFor(() -> shadowOf(text).getLastLoadData() != null);
		assertTrue(shadowOf(text).getLastLoadData().data.contains("Revenue grew"));

		View table = ReportScreenTest.content(ReportScreenTest.page(offline, TableViewFragment.class));
		// The table builds three web view tiles, each triggered and read in turn.
		AppTestSupport.waitFor(() -> Views.all(table, TriggeringWebView.class).size() == 3);
		StringBuilder tiles = new StringBuilder();
		for (TriggeringWebView tile : Views.all(table, TriggeringWebView.class)) {
			tiles.append(loadedHolder(tile));
		}
		// The joined tile data serves as the failure message, so a missing part shows what was
		// loaded.
		assertTrue(tiles.toString(), tiles.toString().contains("[\"10\",\"13\",\"17\",\"24\"]"));
		assertTrue(tiles.toString(), tiles.toString().contains("[\"West\"]"));
		// cells of a window that was not stored
		reportsFailure(handler -> new StorageReportViewLoader(offline, "1").tableLoader("v2")
				.loadTableData(new FromTo(0, 1), new FromTo(0, 1), handler));
	}

	@Test
	public void savedDashboardOpensWithItsDashletsFromTheDevice() {
		Intent intent = new Intent().putExtra("dashboard", "{\"id\":\"d1\",\"name\":\"Management\"}");
		OnlineDashboardActivity online = Robolectric.buildActivity(OnlineDashboardActivity.class, intent).setup().get();
		// The three dashlet fragments show the dashboard has loaded before it is saved.
		AppTestSupport.waitFor(() -> online.getSupportFragmentManager().getFragments().size() == 3);
		ServerTestSupport.clickMenu(online, "Save");
		storageDone(StorageDashboards.getExecutor());

		// Tab 0 lists the offline dashboards.
		intent = openOfflineRow(0, "Management");
		assertEquals(OfflineDashboardActivity.class.getName(), intent.getComponent().getClassName());
		OfflineDashboardActivity offline = Robolectric.buildActivity(OfflineDashboardActivity.class, intent).setup().visible().get();
		AppTestSupport.waitFor(() -> ReportScreenTest.page(offline, KPIViewFragment.class) != null);
		assertTrue(loadedHolder((WebView) ReportScreenTest.content(ReportScreenTest.page(offline, ChartViewFragment.class))).contains("\"South\""));
		assertTrue(loadedHolder((WebView) ReportScreenTest.content(ReportScreenTest.page(offline, KPIViewFragment.class))).contains("Revenue"));
		// The title comes from the stored dashboard's name.
		assertEquals("Management", offline.getTitle().toString());
		// a header window or a dashboard that was not stored
		reportsFailure(handler -> new StorageDashboardLoader(offline, "d1").tableLoader("v2")
				.loadTableTopHeader(new FromTo(0, 1), handler));
		reportsFailure(handler -> new StorageDashboardLoader(offline, "d9").loadDashboard(handler));
	}

	@Test
	public void longPressDeletesAnOfflineCopy() {
		// The server keeps running here; only the listing and the delete are checked.
		saveReport();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		main.getSupportActionBar().getTabAt(1).select();
		ListView[] list = new ListView[1];
		AppTestSupport.waitFor(() -> (list[0] = Views.find(main.getWindow().getDecorView(), ListView.class)) != null
				&& list[0].getCount() == 1 && list[0].getChildCount() == 1);

		// Opens the row's context menu, which shows as the latest dialog.
		list[0].showContextMenuForChild(list[0].getChildAt(0));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete", menu.getListView().getAdapter().getItem(0).toString());
		menu.getListView().performItemClick(null, 0, 0);
		// The row's removal shows as the list's count dropping to zero.
		AppTestSupport.waitFor(() -> Views.find(main.getWindow().getDecorView(), ListView.class).getCount() == 0);
	}
}
