/*
 * The fixtures are small chart and KPI views written with single quotes, which json turns into
 * compact JSON. The factory methods pick a handler from the shape of the view: a list of bar
 * elements, the values of a pie, or a KPI value list. A handler's config is keyed by element text,
 * pie label, KPI caption or x label, and marking an entry excluded changes what apply returns.
 * Each test reads the returned string back as JSON to check it.
 */
package com.selvavia.view.report.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.apache.tapestry5.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which handler a view's JSON gets, and what each handler's apply leaves out or rescales. */
@RunWith(RobolectricTestRunner.class)
public class ChartHandlersTest {

	private static final String BARS = "{'content':{'elements':["
			+ "{'type':'bar','text':'North','values':[1,2,3]},{'type':'bar','text':'South','values':[4,5,6]}],"
			+ "'x_axis':{'labels':{'labels':['a','b','c']}},'y_axis':{'min':0,'max':10,'steps':5}}}";
	private static final String PIE = "{'content':{'elements':[{'type':'pie','values':["
			+ "{'value':1,'label':'x'},{'value':2,'label':'y'}],'colours':['#111','#222']}]}}";
	private static final String KPI = "{'values':[{'caption':'A','numberValue':'1'},{'caption':'B','numberValue':'2'}]}";

	private static String json(String text) {
		// Swaps every single quote for a double one, so no fixture text may contain a quote; the
		// handlers receive the compact form.
		return new JSONObject(text.replace('\'', '"')).toCompactString();
	}

	@Test
	public void handlersFollowTheViewsShape() {
		assertTrue(IncludeExcludeHandler.buildHandler(json(BARS)) instanceof IncludeExcludeElements);
		assertTrue(IncludeExcludeHandler.buildHandler(json(PIE)) instanceof IncludeExcludeValues);
		assertTrue(IncludeExcludeHandler.buildHandler(json(KPI)) instanceof IncludeExcludeKPI);
		// This fixture skips json and is not compacted. A KPI entry without numberValue gets
		// IncludeExcludeNone.
		assertTrue(IncludeExcludeHandler.buildHandler("{'values':[{'caption':'A'}]}".replace('\'', '"')) instanceof IncludeExcludeNone);
		assertTrue(ConfigXHandler.buildHandler(json(BARS)) instanceof ConfigXElementValue);
		assertFalse(ConfigXHandler.buildHandler(json(PIE)).hasConfig());
		assertTrue(RescaleHandler.buildHandler(json(BARS)).hasConfig());
		assertFalse(RescaleHandler.buildHandler(json(PIE)).hasConfig());
	}

	@Test
	public void excludedElementsValuesAndCaptionsAreLeftOut() {
		IncludeExcludeHandler elements = IncludeExcludeHandler.buildHandler(json(BARS));
		elements.getConfig().get("North").setIncluded(false);
		assertEquals("[{\"type\":\"bar\",\"text\":\"South\",\"values\":[4,5,6]}]",
				new JSONObject(elements.apply()).getJSONObject("content").getJSONArray("elements").toCompactString());

		IncludeExcludeHandler values = IncludeExcludeHandler.buildHandler(json(PIE));
		values.getConfig().get("x").setIncluded(false);
		JSONObject pie = new JSONObject(values.apply()).getJSONObject("content").getJSONArray("elements").getJSONObject(0);
		assertEquals("[{\"value\":2,\"label\":\"y\"}]", pie.getJSONArray("values").toCompactString());
		// Colours pair with values by position, so leaving out value x also drops its colour,
		// #111.
		assertEquals("[\"#222\"]", pie.getJSONArray("colours").toCompactString());

		IncludeExcludeHandler kpi = IncludeExcludeHandler.buildHandler(json(KPI));
		kpi.getConfig().get("B").setIncluded(false);
		assertEquals("[{\"caption\":\"A\",\"numberValue\":\"1\"}]", new JSONObject(kpi.apply()).getJSONArray("values").toCompactString());
	}

	@Test
	public void configXLeavesOutALabelAndItsValues() {
		ConfigXHandler configX = ConfigXHandler.buildHandler(json(BARS));
		configX.getConfig().get("b").setIncluded(false);
		// Unlike IncludeExcludeHandler.apply, this apply takes the JSON to rewrite. Leaving out b,
		// the second label, removes index 1 from the labels and from every element's values, so
		// South's 4,5,6 becomes 4,6.
		JSONObject content = new JSONObject(configX.apply(json(BARS))).getJSONObject("content");
		assertEquals("[\"a\",\"c\"]", content.getJSONObject("x_axis").getJSONObject("labels").getJSONArray("labels").toCompactString());
		assertEquals("[4,6]", content.getJSONArray("elements").getJSONObject(1).getJSONArray("values").toCompactString());
	}

	@Test
	public void rescaleSetsTheAxis() {
		RescaleHandler rescale = RescaleHandler.buildHandler(json(BARS));
		// compareTo is used instead of equals, because BigDecimal equals also compares scale, so
		// 10 and 10.0 would count as different.
		assertEquals(0, new BigDecimal("10").compareTo(rescale.getConfig().getMax()));
		// The arguments are min, max and steps, in that order, as the axis checks below show.
		rescale.getConfig().set(new BigDecimal("2"), new BigDecimal("20"), new BigDecimal("4"));
		JSONObject axis = new JSONObject(rescale.apply(json(BARS))).getJSONObject("content").getJSONObject("y_axis");
		assertEquals(2, axis.getInt("min"));
		assertEquals(20, axis.getInt("max"));
		assertEquals(4, axis.getInt("steps"));
	}

	@Test
	public void separatorsComeFromTheLabelsAndAutoRescaleFitsAnyRange() {
		String labels = "{'content':{'elements':[{'type':'bar','values':[5]}],'y_axis':{'min':0,'max':2000,'steps':1000,"
				+ "'labels':{'labels':[%s]}}}}";
		// no grouping, then a fraction
		RescaleSettings plain = RescaleHandler.buildHandler(json(String.format(labels, "{'text':'1000','y':1000},{'text':'1,5','y':1.5}"))).getConfig();
		// The label text 1000 has no grouping mark, so the group separator is empty. The text 1,5
		// for y 1.5 shows that the comma is the decimal separator.
		assertEquals(0, new BigDecimal("2000").compareTo(plain.getMax()));
		assertEquals("", plain.getGroupSeparator());
		assertEquals(",", plain.getDecimalSeparator());
		// a negative fraction first
		assertEquals(",", RescaleHandler.buildHandler(json(String.format(labels, "{'text':'-1,5','y':-1.5}"))).getConfig().getDecimalSeparator());

		// range 100 in steps of 30
		String odd = "{'content':{'elements':[{'type':'bar','values':[{'top':95}]}],'y_axis':{'min':0,'max':100,'steps':30}}}";
		RescaleHandler rescale = RescaleHandler.buildHandler(json(odd));
		// Auto rescale is expected to give max 100.5 with a step of 33.5. Three steps of 33.5 span
		// exactly 100.5, which is above the old max of 100 and the bar top of 95.
		rescale.getConfig().setAuto(true);
		JSONObject axis = new JSONObject(rescale.apply(json(odd))).getJSONObject("content").getJSONObject("y_axis");
		// The value is read through toString into a BigDecimal, so any number type it comes back
		// as compares by value.
		assertEquals(0, new BigDecimal("100.5").compareTo(new BigDecimal(axis.get("max").toString())));
		assertEquals(0, new BigDecimal("33.5").compareTo(new BigDecimal(axis.get("steps").toString())));
	}
}
