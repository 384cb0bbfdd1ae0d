/*
 * Exercises each kind of report view: chart, table, KPI, text and the page for an unavailable
 * view. The test plays the web pages' side through the JavaScript objects the views add and by
 * calling their web clients with selvavia links. The JSON a view hands to its page is read back
 * through the "holder" object, so include/exclude, Config X and Rescale are checked by how that
 * JSON changes. Two more tests open a dashboard and rotate a plain host holding pages and report
 * dialogs.
 */
package com.selvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.selvavia.activity.MainActivity;
import com.selvavia.activity.OnlineDashboardActivity;
import com.selvavia.activity.OnlineReportActivity;
import com.selvavia.dialog.FilterDrilldownDialog;
import com.selvavia.dialog.IntervalDialog;
import com.selvavia.dialog.RescaleDialog;
import com.selvavia.ui.view.TriggeringWebView;
import com.selvavia.util.Holder;
import com.selvavia.util.ParcelableJSONObject;
import com.selvavia.view.DashletTextContentViewFragment;
import com.selvavia.view.report.UnavailableViewFragment;
import com.selvavia.view.report.chart.RescaleSettings;

import java.util.List;

import org.apache.tapestry5.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The views of a report, the test playing the pages' part through the objects the views add. */
@RunWith(RobolectricTestRunner.class)
public class ReportViewsTest extends ServerTest {

	/**
	 * Set again in setUp for every test, on report r1.
	 */
	private OnlineReportActivity activity;

	@Before
	public void setUp() {
		ServerTestSupport.login(Robolectric.buildActivity(MainActivity.class).setup().get(), "alice", "wonderland");
		Intent intent = new Intent().putExtra("report", "{\"id\":\"r1\",\"name\":\"Sales 2026\"}");
		activity = Robolectric.buildActivity(OnlineReportActivity.class, intent).setup().visible().get();
		// page(i) indexes the fragment list directly, so setUp waits until all five pages exist.
		AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 5);
	}

	/**
	 * Uses the order in which the pages were created (chart, table, KPI, text, unavailable); this
	 * fails with an index error if there are fewer pages.
	 */
	private Fragment page(int i) {
		return activity.getSupportFragmentManager().getFragments().get(i);
	}

	private static String holder(WebView webView) {
		// The holder carries the string the view prepared for its page, and it is null until that
		// is ready.
		return ((Holder) shadowOf(webView).getJavascriptInterface("holder")).get();
	}

	private WebView loadedChart() {
		WebView webView = (WebView) ReportScreenTest.content(page(0));
		ReportScreenTest.trigger(webView);
		// The chart view loads javascript:resizeAndInit() once it has filled the holder, so this
		// wait means the chart JSON can be read.
		AppTestSupport.waitFor(() -> "javascript:resizeAndInit()".equals(shadowOf(webView).getLastLoadedUrl()));
		return webView;
	}

	@Test
	public void chartLoadsIntoTheHolderAndDrillsDownOnTheServer() {
		WebView webView = loadedChart();
		// The server's chart for r1 has two elements, so the holder is checked to carry both.
		assertEquals(2, new JSONObject(holder(webView)).getJSONObject("content").getJSONArray("elements").length());
		// a parameter without a value still opens the attribute menu
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "selvavia://drilldown-menu?region=North&total");
		AppTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 0);
		AppTestSupport.waitFor(() -> server.drillLevel("v1") == 1);
		// The server records the drill as the view id, then the chart drilldown action, joined by
		// colons.
		assertTrue(server.received("drill").get(0).startsWith("v1:chart/drilldownselect:"));
	}

	@Test
	public void tableLoadsBoundsTilesAndHeadersAndDrills() {
		View layout = ReportScreenTest.content(page(1));
		// The table's tiles are added only after its data arrives, so this waits for all three web
		// views.
		AppTestSupport.waitFor(() -> Views.all(layout, TriggeringWebView.class).size() == 3);
		List<TriggeringWebView> tiles = Views.all(layout, TriggeringWebView.class);
		for (TriggeringWebView tile : tiles) {
			ReportScreenTest.trigger(tile);
		}
		// Each tile fills its holder after its trigger, and the layout must also be shown before
		// the cells are read.
		AppTestSupport.waitFor(() -> tiles.stream().allMatch(t -> holder(t) != null) && layout.isShown());
		StringBuilder cells = new StringBuilder();
		for (TriggeringWebView tile : tiles) {
			cells.append(new JSONObject(holder(tile)).getJSONArray("cells").toCompactString());
		}
		// Together the tiles give the value rows, the quarter headers and the region headers, e.g.
		// North's row starts 12, 18, 25, 31.
		assertTrue(cells.toString(), cells.toString().contains("[[\"12\",\"18\",\"25\",\"31\"],[\"9\""));
		assertTrue(cells.toString(), cells.toString().contains("[[\"Q1\",\"Q2\",\"Q3\",\"Q4\"]]"));
		assertTrue(cells.toString(), cells.toString().contains("[[\"North\"],[\"South\"],[\"East\"],[\"West\"]]"));

		// a drill reloads every page; the drill up comes before the reloaded pages are loaded, so
		// their responses reach pages that the second reload replaced
		TriggeringWebView header = tiles.get(1);
		// The text page is captured first so that its replacement after the two reloads can be
		// told apart.
		Fragment text = waitForTextPage(null);
		shadowOf(header).getWebViewClient().shouldOverrideUrlLoading(header, "selvavia://drilldown?axis=row&index=0&level=0&value=North");
		AppTestSupport.waitFor(() -> server.drillLevel("v2") == 1);
		shadowOf(header).getWebViewClient().shouldOverrideUrlLoading(header, "selvavia://drillup?axis=row&index=0&level=0&value=North");
		// Both drill requests must reach the server, and v2 must end back at level 0.
		AppTestSupport.waitFor(() -> server.drillLevel("v2") == 0 && server.received("drill").size() == 2);
		waitForTextPage(text);
	}

	private Fragment waitForTextPage(Fragment replaced) {
		return ReportScreenTest.textPageShown(activity, replaced);
	}

	@Test
	public void kpiShowsItsValuesAndOffersIncludeExclude() {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		WebView webView = (WebView) ReportScreenTest.content(page(2));
		ReportScreenTest.trigger(webView);
		// The KPI page starts with javascript:initFromHolder() instead of the chart's
		// resizeAndInit.
		AppTestSupport.waitFor(() -> "javascript:initFromHolder()".equals(shadowOf(webView).getLastLoadedUrl()));
		String content = new JSONObject(holder(webView)).getString("content");
		// The KPI content is HTML: a currency span, the value 86, then the change as a percent
		// span.
		assertTrue(content, content.contains("<span>$</span>86<span class='percent'> 12.5%</span>"));
		assertTrue(content, content.contains("<div class='kpiEntryCaption'>Orders</div>"));
		assertTrue(ServerTestSupport.item(ServerTestSupport.optionsMenu(activity), "Include / Exclude").isEnabled());
	}

	@Test
	public void textViewShowsItsContent() {
		WebView webView = (WebView) ReportScreenTest.content(page(3));
		AppTestSupport.waitFor(() -> shadowOf(webView).getLastLoadData() != null);
		assertTrue(shadowOf(webView).getLastLoadData().data.contains("Revenue grew in every quarter."));
		// Child 1 of the switcher is shown, so the text replaced the progress bar.
		assertEquals(1, Views.findAny(page(3).getView(), ViewSwitcher.class).getDisplayedChild());
	}

	@Test
	public void unavailableViewLinksToTheReportOnTheWeb() {
		WebView webView = (WebView) ReportScreenTest.content(page(4));
		// The link sentence comes from three holders: the text before the link, the link text, and
		// the text after it.
		assertEquals("file:///android_asset/Unavailable.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(((Holder) shadowOf(webView).getJavascriptInterface("before")).get().endsWith(" Open "));
		assertEquals("the report on the web", ((Holder) shadowOf(webView).getJavascriptInterface("link")).get());
		assertTrue(((Holder) shadowOf(webView).getJavascriptInterface("after")).get().startsWith(" to"));
		// The selvavia:open link starts a view intent for the report's web page, built from the
		// server URL and the report id.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "selvavia:open");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(server.getUrl() + "bi/report/detail/r1", intent.getDataString());
	}

	/**
	 * Taps the menu item, waits for the dialog fragment with the tag, and returns its AlertDialog;
	 * the cast fails if that dialog is another kind.
	 */
	private AlertDialog openDialog(String menu, String tag) {
		ServerTestSupport.clickMenu(activity, menu);
		AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	@Test
	public void includeExcludeConfigXAndRescaleChangeTheChartJson() {
		WebView webView = loadedChart();

		AlertDialog include = openDialog("Include / Exclude", "include_exclude_dialog");
		ListView items = include.getListView();
		// Clicking position 1 toggles the second entry, South; after OK only North is left in the
		// chart JSON.
		items.performItemClick(items.getChildAt(1), 1, 1);
		include.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> !holder(webView).contains("South"));
		JSONObject chart = new JSONObject(holder(webView)).getJSONObject("content");
		assertEquals(1, chart.getJSONArray("elements").length());
		assertEquals("North", chart.getJSONArray("elements").getJSONObject(0).getString("text"));

		AlertDialog configX = openDialog("Config X", "config_x_dialog");
		// Picking the first entry drops Q1 from the x axis, so North's 12, 18, 25, 31 becomes 18,
		// 25, 31.
		configX.getListView().performItemClick(configX.getListView().getChildAt(0), 0, 0);
		configX.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> !holder(webView).contains("Q1"));
		chart = new JSONObject(holder(webView)).getJSONObject("content");
		assertEquals("[\"Q2\",\"Q3\",\"Q4\"]", chart.getJSONObject("x_axis").getJSONObject("labels").getJSONArray("labels").toCompactString());
		assertEquals("[18,25,31]", chart.getJSONArray("elements").getJSONObject(0).getJSONArray("values").toCompactString());

		AlertDialog rescale = openDialog("Rescale", "rescale_dialog");
		((EditText) rescale.findViewById(R.id.edit_rescale_max)).setText("60");
		rescale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> holder(webView).contains("60"));
		chart = new JSONObject(holder(webView)).getJSONObject("content");
		assertEquals(60, chart.getJSONObject("y_axis").getInt("max"));
		assertFalse(chart.getJSONArray("elements").toCompactString().contains("South"));
	}

	@Test
	public void dashletTextIsShownInsteadOfTheSpinner() {
		Intent intent = new Intent().putExtra("dashboard", "{\"id\":\"d1\",\"name\":\"Management\"}");
		OnlineDashboardActivity dashboard = Robolectric.buildActivity(OnlineDashboardActivity.class, intent).setup().visible().get();
		// Dashboard d1 gives three fragments; the third is the text dashlet, already showing its
		// content rather than the spinner.
		AppTestSupport.waitFor(() -> dashboard.getSupportFragmentManager().getFragments().size() == 3);
		Fragment text = dashboard.getSupportFragmentManager().getFragments().get(2);
		assertEquals(1, Views.findAny(text.getView(), ViewSwitcher.class).getDisplayedChild());
		WebView webView = (WebView) ReportScreenTest.content(text);
		assertTrue(shadowOf(webView).getLastLoadData().data.contains("Figures of the current year."));
	}

	/**
	 * A rotation re-creates the pages and dialogs through their empty constructors (in a plain
	 * host, as the report screen's chart and table pages are not re-created).
	 */
	@Test
	public void recreatedPagesKeepTheirContentAndReportDialogsClose() {
		// A plain FragmentActivity holds the pages, so re-creating it tests only the fragments and
		// dialogs.
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup().visible();
		FragmentManager manager = host.get().getSupportFragmentManager();
		// The unavailable page is built for report r1 with an empty second argument.
		Fragment unavailable = new UnavailableViewFragment("r1", "");
		Fragment text = new DashletTextContentViewFragment("<p>Kept text</p>");
		for (Fragment page : new Fragment[] { unavailable, text }) {
			Bundle arguments = new Bundle();
			// Each page gets a "view" argument as a ParcelableJSONObject, which can go into the
			// Bundle saved over re-creation.
			arguments.putParcelable("view", new ParcelableJSONObject(new JSONObject("{\"id\":\"v5\"}")));
			page.setArguments(arguments);
		}
		manager.beginTransaction().add(android.R.id.content, unavailable, "unavailable").add(android.R.id.content, text, "text").commit();
		// The dialogs need callbacks, and this one does nothing.
		Runnable nothing = () -> {
		};
		new RescaleDialog(new RescaleSettings(), nothing).show(manager, "rescale_dialog");
		IntervalDialog interval = new IntervalDialog();
		interval.init("v1", true, false);
		interval.setCallback(nothing);
		interval.show(manager, "interval_dialog");
		FilterDrilldownDialog filter = new FilterDrilldownDialog();
		filter.setDrilldownAttributeFilter(new JSONObject());
		filter.setCallback(nothing);
		filter.show(manager, "filterDD_dialog");
		// Showing a dialog commits asynchronously; waiting for the last of them means all three
		// are in place.
		AppTestSupport.waitFor(() -> manager.findFragmentByTag("filterDD_dialog") != null);

		// Re-creation rebuilds the fragments from saved state; afterwards the three dialogs must
		// be gone.
		host.recreate();
		FragmentManager recreated = host.get().getSupportFragmentManager();
		AppTestSupport.waitFor(() -> recreated.findFragmentByTag("rescale_dialog") == null
				&& recreated.findFragmentByTag("interval_dialog") == null && recreated.findFragmentByTag("filterDD_dialog") == null);
		WebView page = (WebView) ReportScreenTest.content(recreated.findFragmentByTag("unavailable"));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "selvavia:open");
		// The re-created unavailable page still links to r1, and the text page still shows its
		// HTML, so both kept their content.
		assertEquals(server.getUrl() + "bi/report/detail/r1", shadowOf(host.get()).getNextStartedActivity().getDataString());
		page = (WebView) ReportScreenTest.content(recreated.findFragmentByTag("text"));
		assertTrue(shadowOf(page).getLastLoadData().data.contains("Kept text"));
	}
}
