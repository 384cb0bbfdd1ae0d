/*
 * Drives the report screen's filter and interval dialogs end to end and checks what the chart
 * request carries afterwards. Each change is confirmed with a dialog button, which reloads the
 * report. pressAndReload then waits for the text page again, triggers the chart page's web view,
 * waits for the chart to initialise, and reads the last "filter v1" and "dateTimeDefinition v1"
 * bodies the server recorded. setUp does the same for the first load, so each test starts with
 * exactly one chart request recorded. Dialogs are looked up by fragment tag and used only once
 * they are showing.
 */
package com.selvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvavia.activity.MainActivity;
import com.selvavia.activity.OnlineReportActivity;
import com.selvavia.session.SessionStorage;
import com.selvavia.view.report.chart.ChartViewFragment;

import java.util.List;

import org.apache.tapestry5.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** From the report's menu through the dialogs to what the next chart request sends. */
@RunWith(RobolectricTestRunner.class)
public class FilterIntervalTest extends ServerTest {

	private OnlineReportActivity activity;
	/**
	 * The text page fragment last returned by textPageShown; it is passed back in on each reload
	 * and replaced by the new result.
	 */
	private Fragment text;

	@Before
	public void setUp() {
		ServerTestSupport.login(Robolectric.buildActivity(MainActivity.class).setup().get(), "alice", "wonderland");
		Intent intent = new Intent().putExtra("report", "{\"id\":\"r1\",\"name\":\"Sales 2026\"}");
		activity = Robolectric.buildActivity(OnlineReportActivity.class, intent).setup().visible().get();
		// null because no earlier text page exists on the first load.
		text = ReportScreenTest.textPageShown(activity, null);
		// The chart request awaited next comes only after the chart's web view is triggered.
		ReportScreenTest.trigger((WebView) ReportScreenTest.content(ReportScreenTest.page(activity, ChartViewFragment.class)));
		AppTestSupport.waitFor(() -> server.received("filter v1").size() == 1);
	}

	private Dialog dialog(String tag) {
		// The fragment can be added before its dialog is created or shown, so all three conditions
		// are waited for.
		AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null
				&& ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/**
	 * Presses a dialog's button, then plays the chart page of the reloaded report.
	 * 
	 * @return the filter and interval of the last chart request the server got
	 */
	private String[] pressAndReload(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The confirmed dialog reloads the report, so the text page is waited for again, given the
		// previous one, and kept for the next reload.
		text = ReportScreenTest.textPageShown(activity, text);
		ReportScreenTest.trigger((WebView) ReportScreenTest.content(ReportScreenTest.page(activity, ChartViewFragment.class)));
		WebView chart = (WebView) ReportScreenTest.content(ReportScreenTest.page(activity, ChartViewFragment.class));
		// Loading this JavaScript URL marks the chart as initialised, after its requests have
		// reached the server.
		AppTestSupport.waitFor(() -> "javascript:resizeAndInit()".equals(shadowOf(chart).getLastLoadedUrl()));
		List<String> filters = server.received("filter v1");
		List<String> intervals = server.received("dateTimeDefinition v1");
		// Only the newest body of each request type is returned; the earlier ones stay in the
		// server's record.
		return new String[] { filters.get(filters.size() - 1), intervals.get(intervals.size() - 1) };
	}

	@Test
	public void filterSearchesValuesOnTheServerAndIsSentWithTheChart() {
		// a stored operation the app does not know shows as no filter
		SessionStorage.setFilter("v1", new JSONObject("{\"drilldown\":{\"region\":{\"op\":\"NEAR\"}}}"));
		ServerTestSupport.clickMenu(activity, "Filter");
		AlertDialog filter = (AlertDialog) dialog("filter_dialog");
		ListView attributes = Views.findAny(filter.getWindow().getDecorView(), ListView.class);
		assertEquals("[Region, Product]", Views.texts(attributes).toString());
		// Position 0 is Region; clicking it opens that attribute's value dialog.
		attributes.performItemClick(attributes.getChildAt(0), 0, 0);

		Dialog values = dialog("filterDD_dialog");
		Spinner operation = values.findViewById(R.id.operation_spinner);
		assertEquals(0, operation.getSelectedItemPosition());
		assertEquals("No filter", ((TextView) operation.getAdapter().getView(0, null, operation)).getText());
		// The operation at position 3 is the one the final request shows as op IN.
		operation.setSelection(3);
		// Typing waits until the value area is visible and its progress bar is INVISIBLE, so that
		// no earlier load is still running.
		AppTestSupport.waitFor(() -> values.findViewById(R.id.filter_values_layout).isShown()
				&& values.findViewById(R.id.filter_drilldown_search_progress_bar).getVisibility() == View.INVISIBLE);
		((EditText) values.findViewById(R.id.filter_drilldown_search)).setText("th");
		GridView available = values.findViewById(R.id.available_list);
		// The server's search for "th" gives two values with North first; position 1 is then
		// selected, which the request later shows as South.
		AppTestSupport.waitFor(() -> available.getAdapter().getCount() == 2);
		assertEquals("North", ((JSONObject) available.getAdapter().getItem(0)).getString("label"));
		available.performItemClick(null, 1, 0);
		AppTestSupport.waitFor(() -> ((GridView) values.findViewById(R.id.selected_list)).getAdapter().getCount() == 1);
		// The value dialog is only dismissed; the outer filter dialog's positive button applies
		// the choice and reloads.
		values.dismiss();

		String[] sent = pressAndReload(filter, AlertDialog.BUTTON_POSITIVE);
		assertEquals("{\"drilldown\":{\"region\":{\"op\":\"IN\",\"values\":[\"South\"]}}}", sent[0]);

		// Reset: the chart is shown unfiltered again, from the answer to its first request
		ServerTestSupport.clickMenu(activity, "Filter");
		filter = (AlertDialog) dialog("filter_dialog");
		// The chosen values now show as a line under Region.
		assertEquals("[Region, is one of 'South', Product]", Views.texts(Views.findAny(filter.getWindow().getDecorView(), ListView.class)).toString());
		pressAndReload(filter, AlertDialog.BUTTON_NEUTRAL);
		// The count stays at two, so the reset sent no new filter request.
		assertEquals(2, server.received("filter v1").size());
		ServerTestSupport.clickMenu(activity, "Filter");
		// Reopened, the list has no value line under Region, so the stored filter is gone.
		assertEquals("[Region, Product]", Views.texts(Views.findAny(((AlertDialog) dialog("filter_dialog")).getWindow().getDecorView(), ListView.class)).toString());
	}

	/** Opens the start/end dialog of an interval row, picks the interval type. */
	private AlertDialog startEnd(View row, int type) {
		row.performClick();
		AlertDialog dialog = (AlertDialog) dialog("interval_start_end");
		((Spinner) dialog.findViewById(R.id.interval_type)).setSelection(type);
		// A condition already true just runs the looper for one slice, so the spinner's new
		// selection is handled before the fields are used.
		AppTestSupport.waitFor(() -> true);
		return dialog;
	}

	@Test
	public void intervalsAreSentWithTheChartAndBadInputKeepsOkDisabled() {
		ServerTestSupport.clickMenu(activity, "Interval");
		AlertDialog interval = (AlertDialog) dialog("interval_dialog");
		View date = interval.findViewById(R.id.interval_date_view);
		View time = interval.findViewById(R.id.interval_time_view);
		((CheckBox) date.findViewById(R.id.interval_set)).setChecked(true);
		((CheckBox) time.findViewById(R.id.interval_set)).setChecked(true);

		// Type 0 is absolute; OK stays disabled until every start and end field is filled.
		AlertDialog absolute = startEnd(date.findViewById(R.id.row_from), 0);
		assertFalse(absolute.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// Year, month and day for start and end, giving 2026-01-01 to 2026-03-31.
		String[][] fields = { { "year", "2026", "2026" }, { "month", "1", "3" }, { "day", "1", "31" } };
		for (String[] f : fields) {
			((EditText) absolute.findViewById(id("interval_set_start_" + f[0]))).setText(f[1]);
			((EditText) absolute.findViewById(id("interval_set_end_" + f[0]))).setText(f[2]);
		}
		assertTrue(absolute.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		absolute.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> !absolute.isShowing());
		// The row's from label shows the start date in ISO form.
		assertEquals("2026-01-01", ((TextView) date.findViewById(R.id.interval_from)).getText().toString());

		// Type 1 is relative, set on the time row.
		AlertDialog relative = startEnd(time.findViewById(R.id.row_from), 1);
		((EditText) relative.findViewById(R.id.interval_set_start_relative)).setText("5");
		((EditText) relative.findViewById(R.id.interval_set_end_relative)).setText("1");
		// A start of 5 after an end of 1 is refused; changing the start to -2 makes the input
		// acceptable, as the click below closes the dialog.
		assertFalse(relative.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) relative.findViewById(R.id.interval_set_start_relative)).setText("-2");
		relative.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> !relative.isShowing());

		// Index 1 of the result is the interval request body.
		JSONObject sent = new JSONObject(pressAndReload(interval, AlertDialog.BUTTON_POSITIVE)[1]);
		// The date row goes out as absolute with unit DAY, and the time row as relative with unit
		// HOUR.
		assertEquals("{\"type\":\"absolute\",\"start\":{\"year\":2026,\"month\":1,\"day\":1},"
				+ "\"end\":{\"year\":2026,\"month\":3,\"day\":31},\"unit\":\"DAY\"}", sent.getJSONObject("date").toCompactString());
		assertEquals("{\"type\":\"relative\",\"start\":-2,\"end\":1,\"unit\":\"HOUR\"}", sent.getJSONObject("time").toCompactString());

		ServerTestSupport.clickMenu(activity, "Interval");
		AlertDialog again = (AlertDialog) dialog("interval_dialog");
		// Opens the to end of the date row and picks type 2, custom, which takes free text.
		AlertDialog custom = startEnd(again.findViewById(R.id.interval_date_view).findViewById(R.id.row_to), 2);
		((EditText) custom.findViewById(R.id.interval_set_start_custom)).setText("first monday");
		// With only the start text filled, OK stays disabled.
		assertFalse(custom.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) custom.findViewById(R.id.interval_set_end_custom)).setText("today");
		custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> !custom.isShowing());
		// The date part is now custom with both texts, and the unit stays DAY.
		sent = new JSONObject(pressAndReload(again, AlertDialog.BUTTON_POSITIVE)[1]);
		assertEquals("{\"type\":\"custom\",\"start\":\"first monday\",\"end\":\"today\",\"unit\":\"DAY\"}",
				sent.getJSONObject("date").toCompactString());

		ServerTestSupport.clickMenu(activity, "Interval");
		// The neutral button clears the intervals, so the reopened dialog shows the date row
		// unchecked.
		pressAndReload((AlertDialog) dialog("interval_dialog"), AlertDialog.BUTTON_NEUTRAL);
		ServerTestSupport.clickMenu(activity, "Interval");
		assertFalse(((CheckBox) dialog("interval_dialog").findViewById(R.id.interval_date_view).findViewById(R.id.interval_set)).isChecked());
	}

	private int id(String name) {
		// Resolves a view id from its resource name, so the start and end field ids can be built
		// per date part.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}
}
