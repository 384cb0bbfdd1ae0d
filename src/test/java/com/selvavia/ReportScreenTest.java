/*
 * Tests the report screen against the test server. setUp logs in and opens report r1, and the
 * tests check one page per view with Prev and Next, undo, redo and removal of the drill history,
 * and the comment dialogs. The static helpers play the web pages' side by calling the JavaScript
 * objects the views register and their web clients, and ReportViewsTest reuses them. Since every
 * drill reloads all pages, each step waits for a newly shown text page before it acts or asserts.
 */
package com.selvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selvavia.activity.MainActivity;
import com.selvavia.activity.OnlineReportActivity;
import com.selvavia.ui.view.TriggeringWebView;
import com.selvavia.view.report.UnavailableViewFragment;
import com.selvavia.view.report.chart.ChartViewFragment;
import com.selvavia.view.report.kpi.KPIViewFragment;
import com.selvavia.view.report.table.TableViewFragment;
import com.selvavia.view.report.text.TextContentViewFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportScreenTest extends ServerTest {

	/**
	 * Both fields are set again in setUp, so every test starts on the first page of a freshly
	 * opened report.
	 */
	private OnlineReportActivity activity;
	private ViewPager pager;

	@Before
	public void setUp() {
		ServerTestSupport.login(Robolectric.buildActivity(MainActivity.class).setup().get(), "alice", "wonderland");
		// The report goes to the activity as a JSON string extra; lastChange is included here
		// alongside id and name.
		Intent intent = new Intent().putExtra("report", "{\"id\":\"r1\",\"name\":\"Sales 2026\",\"lastChange\":\"2026-12-01 10:00\"}");
		activity = Robolectric.buildActivity(OnlineReportActivity.class, intent).setup().visible().get();
		pager = (ViewPager) activity.findViewById(R.id.pager);
		// The pager gets its adapter only once the report's views have arrived, so nothing can be
		// checked before that.
		AppTestSupport.waitFor(() -> pager.getAdapter() != null);
	}

	@Test
	public void reportShowsOnePagePerViewAndPrevNextMove() {
		// The test server gives r1 five views; page 0 is the chart and page 4 the last one.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("Revenue chart", pager.getAdapter().getPageTitle(0));
		assertEquals("Sales map", pager.getAdapter().getPageTitle(4));
		AppTestSupport.waitFor(() -> Views.texts(pager).contains("Revenue chart"));
		// Fragments are created asynchronously; the list order is page order, one fragment class
		// per kind of view, ending with the page for an unavailable view.
		AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 5);
		List<Class<?>> kinds = new ArrayList<>();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			kinds.add(fragment.getClass());
		}
		assertEquals(List.of(ChartViewFragment.class, TableViewFragment.class, KPIViewFragment.class,
				TextContentViewFragment.class, UnavailableViewFragment.class), kinds);

		Menu menu = ServerTestSupport.optionsMenu(activity);
		// On page 0 Prev is off; two Next steps reach index 2, and one Prev goes back to 1.
		assertFalse(ServerTestSupport.item(menu, "Prev").isEnabled());
		ServerTestSupport.clickMenu(activity, "Next");
		ServerTestSupport.clickMenu(activity, "Next");
		assertEquals(2, pager.getCurrentItem());
		ServerTestSupport.clickMenu(activity, "Prev");
		assertEquals(1, pager.getCurrentItem());
	}

	/** Plays the chart page: loads the chart, then follows a drilldown link and picks "Month". */
	static void drillChart(OnlineReportActivity activity) {
		// The chart page and its web view are looked up fresh, since a reload replaces them.
		ChartViewFragment chart = page(activity, ChartViewFragment.class);
		TriggeringWebView webView = (TriggeringWebView) content(chart);
		// Calling trigger stands in for the page's script starting the load; the chart's x-axis
		// settings are known only after that.
		trigger(webView);
		AppTestSupport.waitFor(chart::hasXAxisConfig);
		// Calling the web client directly stands in for a tap on a drilldown link in the page,
		// with North as the region clicked.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "selvavia://drilldown-menu?region=North");
		AppTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView attributes = (ListView) popup.getContentView();
		// Position 2 of the popup's list is chosen; no row view is passed, and the id is 0.
		attributes.performItemClick(null, 2, 0);
	}

	/**
	 * A drill reloads every page; the next step waits for the text page to be shown again, as a
	 * response that reaches a page already replaced is not handled by the app.
	 * 
	 * @return the text page once it shows its content, after the given one was replaced
	 */
	static Fragment textPageShown(OnlineReportActivity activity, Fragment replaced) {
		// A page qualifies only if it is a text page other than the replaced one, has a view, and
		// its switcher shows child 1, the content rather than the progress bar; with replaced
		// null, the first such page qualifies.
		AppTestSupport.waitFor(() -> page(activity, TextContentViewFragment.class) != null
				&& page(activity, TextContentViewFragment.class) != replaced
				&& page(activity, TextContentViewFragment.class).getView() != null
				&& Views.findAny(page(activity, TextContentViewFragment.class).getView(),
						android.widget.ViewSwitcher.class).getDisplayedChild() == 1);
		return page(activity, TextContentViewFragment.class);
	}

	/** @return the page of the kind the activity shows now, or null */
	static <T extends Fragment> T page(android.support.v4.app.FragmentActivity activity, Class<T> kind) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			// Fragments that are not added or are being removed may still be listed during a
			// reload, so they are skipped; the first live match in the list wins.
			if (kind.isInstance(fragment) && fragment.isAdded() && !fragment.isRemoving()) {
				return kind.cast(fragment);
			}
		}
		return null;
	}

	/** @return the content a view fragment shows once loaded, behind its progress bar */
	static View content(Fragment fragment) {
		// The fragment must have created its view; child 1 of the first ViewSwitcher found in it
		// is the loaded content.
		return Views.findAny(fragment.getView(), android.widget.ViewSwitcher.class).getChildAt(1);
	}

	/** Plays a page's load: it calls the "trigger" object the view added. */
	static void trigger(android.webkit.WebView webView) {
		try {
			Object trigger = shadowOf(webView).getJavascriptInterface("trigger");
			// The test cannot name the trigger object's class, so the no-argument trigger method
			// is found by name; setAccessible allows the call even if that class is not public.
			java.lang.reflect.Method method = trigger.getClass().getMethod("trigger");
			method.setAccessible(true);
			method.invoke(trigger);
		} catch (ReflectiveOperationException e) {
			// Any reflection failure is rethrown unchecked, so the test fails at this call.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void undoRedoAndRemoveHistoryReachTheServer() {
		// The text page must be seen before the first drill so that its replacement can be told
		// apart afterwards.
		Fragment text = textPageShown(activity, null);
		assertFalse(ServerTestSupport.item(ServerTestSupport.optionsMenu(activity), "Undo").isEnabled());
		drillChart(activity);
		// The server keeps a drill level per view; the drill raises v1 from 0 to 1.
		AppTestSupport.waitFor(() -> server.drillLevel("v1") == 1);
		// text is reassigned after every step, so each wait needs a page created by the latest
		// reload.
		text = textPageShown(activity, text);
		assertTrue(ServerTestSupport.item(ServerTestSupport.optionsMenu(activity), "Undo").isEnabled());

		ServerTestSupport.clickMenu(activity, "Undo");
		AppTestSupport.waitFor(() -> server.drillLevel("v1") == 0);
		text = textPageShown(activity, text);
		// After one undo there is one step to redo, and once it is redone Redo turns off again.
		assertTrue(ServerTestSupport.item(ServerTestSupport.optionsMenu(activity), "Redo").isEnabled());
		ServerTestSupport.clickMenu(activity, "Redo");
		AppTestSupport.waitFor(() -> server.drillLevel("v1") == 1);
		text = textPageShown(activity, text);
		assertFalse(ServerTestSupport.item(ServerTestSupport.optionsMenu(activity), "Redo").isEnabled());
		// Removing the history brings v1 back to level 0, and the item then disables itself.
		ServerTestSupport.clickMenu(activity, "Remove history");
		AppTestSupport.waitFor(() -> server.drillLevel("v1") == 0);
		textPageShown(activity, text);
		assertFalse(ServerTestSupport.item(ServerTestSupport.optionsMenu(activity), "Remove history").isEnabled());
	}

	@Test
	public void commentsAreListedAndAdded() {
		ServerTestSupport.clickMenu(activity, "Comments");
		// The dialog fills from the server; both the dated comment and the undated one must
		// appear.
		AppTestSupport.waitFor(() -> findDialog("comments_dialog") != null
				&& Views.texts(findDialog("comments_dialog").getView()).contains("Q4 looks strong."));
		assertTrue(Views.texts(findDialog("comments_dialog").getView()).contains("Alice Adams"));
		assertTrue(Views.texts(findDialog("comments_dialog").getView()).contains("Undated note."));

		findDialog("comments_dialog").getView().findViewById(R.id.addComment).performClick();
		AppTestSupport.waitFor(() -> findDialog("add_comment_dialog") != null);
		View add = findDialog("add_comment_dialog").getView();
		((EditText) add.findViewById(R.id.commentText)).setText("Agreed, well done.");
		add.findViewById(R.id.submitComment).performClick();
		// A sent comment appears in the open comments dialog once the server accepts it.
		AppTestSupport.waitFor(() -> Views.texts(findDialog("comments_dialog").getView()).contains("Agreed, well done."));

		// a post that fails leaves the comment to edit and send again
		server.stop();
		findDialog("comments_dialog").getView().findViewById(R.id.addComment).performClick();
		AppTestSupport.waitFor(() -> findDialog("add_comment_dialog") != null && findDialog("add_comment_dialog").getView() != null);
		View failing = findDialog("add_comment_dialog").getView();
		((EditText) failing.findViewById(R.id.commentText)).setText("Lost?");
		failing.findViewById(R.id.submitComment).performClick();
		// Sending disables the submit button at once; after the failure both the button and the
		// text field are on again, with the text left in place.
		assertFalse(failing.findViewById(R.id.submitComment).isEnabled());
		AppTestSupport.waitFor(() -> failing.findViewById(R.id.submitComment).isEnabled()
				&& failing.findViewById(R.id.commentText).isEnabled());
	}

	/**
	 * Returns null if no fragment has the tag, and the cast fails if the fragment there is not a
	 * DialogFragment.
	 */
	private DialogFragment findDialog(String tag) {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}
}
