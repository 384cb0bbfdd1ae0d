/*
 * Logs in against the test server and opens the online dashboard screen for one dashboard id. It
 * checks that the pager shows one page per dashlet, a chart, a KPI and a text dashlet in that
 * order, with titles from the server's data. It then presses Next and Prev in the menu and checks
 * that the current page moves by one each time.
 */
package com.selvavia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.selvavia.activity.MainActivity;
import com.selvavia.activity.OnlineDashboardActivity;
import com.selvavia.view.DashletTextContentViewFragment;
import com.selvavia.view.report.chart.ChartViewFragment;
import com.selvavia.view.report.kpi.KPIViewFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardScreenTest extends ServerTest {

	@Before
	public void setUp() {
		ServerTestSupport.login(Robolectric.buildActivity(MainActivity.class).setup().get(), "alice", "wonderland");
	}

	@Test
	public void dashboardShowsOnePagePerDashletAndPrevNextMove() {
		Intent intent = new Intent().putExtra("dashboard", "{\"id\":\"d1\",\"name\":\"Management\"}");
		OnlineDashboardActivity activity = Robolectric.buildActivity(OnlineDashboardActivity.class, intent).setup()
				.visible().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The adapter and the three dashlet fragments exist only after the dashboard arrives, so
		// both are waited for before any title is read.
		AppTestSupport.waitFor(() -> pager.getAdapter() != null
				&& activity.getSupportFragmentManager().getFragments().size() == 3);

		assertEquals("Revenue chart", pager.getAdapter().getPageTitle(0));
		assertEquals("Welcome", pager.getAdapter().getPageTitle(2));
		// Waits until the first page's title is actually rendered among the pager's views.
		AppTestSupport.waitFor(() -> Views.texts(pager).contains("Revenue chart"));
		List<Class<?>> kinds = new ArrayList<>();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			kinds.add(fragment.getClass());
		}
		assertEquals(List.of(ChartViewFragment.class, KPIViewFragment.class, DashletTextContentViewFragment.class), kinds);

		// Two presses of Next from page 0 reach the last page, index 2, and Prev then steps back
		// to 1.
		ServerTestSupport.clickMenu(activity, "Next");
		ServerTestSupport.clickMenu(activity, "Next");
		assertEquals(2, pager.getCurrentItem());
		ServerTestSupport.clickMenu(activity, "Prev");
		assertEquals(1, pager.getCurrentItem());
	}
}
