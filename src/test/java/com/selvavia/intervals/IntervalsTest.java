/*
 * Tests the interval types and the absolute interval view without a server. JSON written by an
 * interval must parse back to the same compact JSON. Each unit must write and read only its own
 * fields in absolute nodes. Bounds that are out of order, or a bound that is missing, must be
 * refused, each with its own exception type. The view must build the start for each unit from its
 * text fields. This covers a week that belongs to the next year, and a month out of range, for
 * which the view builds nothing.
 */
package com.selvavia.intervals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.selvavia.intervals.view.AbsoluteIntervalView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.tapestry5.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntervalsTest {

	private static Calendar at(int year, int month, int day, int hour, int minute, int second) {
		// Takes a month counted from 1 and turns it into Calendar's month counted from 0, so at(y,
		// 2, 1, 0, 0, 0) is the first day of February in the default time zone.
		return new GregorianCalendar(year, month - 1, day, hour, minute, second);
	}

	@Test
	public void parsingWhatToJsonWroteGivesTheSameInterval() {
		JSONObject definition = new JSONObject();
		Interval<DateUnit> date = new AbsoluteInterval<DateUnit>(DateUnit.MONTH, at(2026, 2, 1, 0, 0, 0), at(2026, 5, 1, 0, 0, 0));
		Interval<TimeUnit> time = new RelativeInterval<TimeUnit>(TimeUnit.MINUTE, -30, 0);
		// The date key and the time key each come from their own interval's JSON. One definition
		// therefore holds both keys, and the two parsers read them separately.
		definition.put("date", date.toJson().get("date")).put("time", time.toJson().get("time"));

		Interval<DateUnit> parsedDate = Interval.parseDateInterval(definition);
		// Comparing compact strings, rather than objects, checks the whole round trip, unit and
		// bounds included.
		assertEquals(date.toJson().toCompactString(), parsedDate.toJson().toCompactString());
		assertEquals(time.toJson().toCompactString(), Interval.parseTimeInterval(definition).toJson().toCompactString());

		CustomInterval<DateUnit> custom = new CustomInterval<DateUnit>(DateUnit.WEEK, "start of year", "today");
		assertEquals("today", ((CustomInterval<DateUnit>) Interval.parseDateInterval(custom.toJson())).getEnd());
		// The time parser gives null for JSON written by a date interval.
		assertNull(Interval.parseTimeInterval(custom.toJson()));
		assertNull(Interval.parseDateInterval(new JSONObject("{\"dateSupported\":true}")));
		assertEquals("{}", EmptyInterval.DATE_INSTANCE.toJson().toCompactString());
	}

	@Test
	public void absoluteNodesHoldTheUnitsFields() {
		// One local instant, at hour 14, minute 5 and second 9, from which each unit picks its own
		// fields.
		long time = at(2026, 11, 17, 14, 5, 9).getTimeInMillis();
		// The week number is taken from Calendar for the same day, so it follows the default
		// locale's week rules. Month 11 lies in months 10 to 12, which gives quarter 4.
		String[][] expected = { { "DAY", "{\"year\":2026,\"month\":11,\"day\":17}" },
				{ "WEEK", "{\"year\":2026,\"week\":" + at(2026, 11, 17, 0, 0, 0).get(Calendar.WEEK_OF_YEAR) + "}" },
				{ "MONTH", "{\"year\":2026,\"month\":11}" }, { "QUARTER", "{\"year\":2026,\"quarter\":4}" },
				{ "YEAR", "{\"year\":2026}" } };
		for (String[] e : expected) {
			DateUnit unit = DateUnit.valueOf(e[0]);
			assertEquals(e[1], unit.buildAbsoluteNode(time).toCompactString());
			// Building, parsing and building again must give the same node, so a parsed start
			// keeps every field the unit writes.
			assertEquals(e[1], unit.buildAbsoluteNode(unit.parseAbsolute(unit.buildAbsoluteNode(time)).getTimeInMillis()).toCompactString());
		}
		// HOUR writes only the hour, while SECOND writes all three time fields. Minute 5 is stored
		// as 5; only format pads it, giving 14:05.
		assertEquals("{\"hour\":14}", TimeUnit.HOUR.buildAbsoluteNode(time).toCompactString());
		assertEquals("{\"hour\":14,\"minute\":5,\"second\":9}", TimeUnit.SECOND.buildAbsoluteNode(time).toCompactString());
		assertEquals("14:05", TimeUnit.MINUTE.format(TimeUnit.MINUTE.parseAbsolute(new JSONObject("{\"hour\":14,\"minute\":5}"))));
		assertEquals("2026 Q4", DateUnit.QUARTER.format(DateUnit.QUARTER.parseAbsolute(new JSONObject("{\"year\":2026,\"quarter\":4}"))));
	}

	@Test
	public void boundsOutOfOrderOrMissingAreRefused() {
		// Each slot holds the simple class name of what its constructor threw, so one assertion
		// shows all three outcomes. A slot stays null if nothing was thrown.
		String[] refused = new String[3];
		try {
			new AbsoluteInterval<DateUnit>(DateUnit.DAY, at(2026, 3, 1, 0, 0, 0), at(2026, 1, 1, 0, 0, 0));
		} catch (RuntimeException e) {
			refused[0] = e.getClass().getSimpleName();
		}
		try {
			// The start offset 2 lies after the end offset -2.
			new RelativeInterval<TimeUnit>(TimeUnit.HOUR, 2, -2);
		} catch (RuntimeException e) {
			refused[1] = e.getClass().getSimpleName();
		}
		try {
			new AbsoluteInterval<DateUnit>(DateUnit.DAY, null, at(2026, 1, 1, 0, 0, 0));
		} catch (RuntimeException e) {
			refused[2] = e.getClass().getSimpleName();
		}
		assertEquals("[InvalidAbsoluteIntervalRangeException, InvalidRelativeIntervalRangeException, NullIntervalException]",
				java.util.Arrays.toString(refused));
	}

	/** The view reads the fields its unit shows; each unit's interval starts where its fields say. */
	@Test
	public void absoluteViewBuildsTheIntervalOfEachUnit() {
		// Each case gives the unit, then pairs of field name and text, then how the built start
		// formats. Month 2 and hour 8 are typed without padding; format pads them to 02 and 08.
		Object[][] cases = { { DateUnit.DAY, new String[] { "year", "2026", "month", "2", "day", "28" }, "2026-02-28" },
				{ DateUnit.WEEK, new String[] { "year", "2026", "week", "10" }, "2026 W10" },
				{ DateUnit.MONTH, new String[] { "year", "2026", "month", "7" }, "2026-07" },
				{ DateUnit.QUARTER, new String[] { "year", "2026", "quarter", "3" }, "2026 Q3" },
				{ DateUnit.YEAR, new String[] { "year", "2025" }, "2025" },
				{ TimeUnit.HOUR, new String[] { "hour", "23" }, "23" },
				{ TimeUnit.MINUTE, new String[] { "hour", "8", "minute", "45" }, "08:45" },
				{ TimeUnit.SECOND, new String[] { "hour", "8", "minute", "45", "second", "30" }, "08:45:30" } };
		for (Object[] c : cases) {
			IntervalUnit unit = (IntervalUnit) c[0];
			AbsoluteIntervalView<IntervalUnit> view = new AbsoluteIntervalView<IntervalUnit>(RuntimeEnvironment.getApplication());
			view.init(unit, null, null);
			String[] fields = (String[]) c[1];
			for (int i = 0; i < fields.length; i += 2) {
				// Start and end get the same values, so the bounds are in order and only the start
				// is checked.
				field(view, "start", fields[i]).setText(fields[i + 1]);
				field(view, "end", fields[i]).setText(fields[i + 1]);
			}
			AbsoluteInterval<IntervalUnit> interval = (AbsoluteInterval<IntervalUnit>) view.buildInterval();
			assertEquals(c[2], unit.format(interval.getStart()));
		}
		// a late December day in the first week of the next year
		AbsoluteIntervalView<DateUnit> weeks = new AbsoluteIntervalView<DateUnit>(RuntimeEnvironment.getApplication());
		// The start field's year must be the year the week belongs to, one more than the calendar
		// year of the start. The rebuilt start must also format and write as week 1 of that year.
		weeks.init(DateUnit.WEEK, new AbsoluteInterval<DateUnit>(DateUnit.WEEK, at(2025, 12, 29, 0, 0, 0), at(2026, 1, 5, 0, 0, 0)), null);
		assertEquals("2026", field(weeks, "start", "year").getText().toString());
		AbsoluteInterval<DateUnit> rebuilt = (AbsoluteInterval<DateUnit>) weeks.buildInterval();
		assertEquals("2026 W1", DateUnit.WEEK.format(rebuilt.getStart()));
		assertEquals("{\"year\":2026,\"week\":1}", DateUnit.WEEK.buildAbsoluteNode(rebuilt.getStart().getTimeInMillis()).toCompactString());

		AbsoluteIntervalView<IntervalUnit> view = new AbsoluteIntervalView<IntervalUnit>(RuntimeEnvironment.getApplication());
		view.init(DateUnit.MONTH, null, null);
		field(view, "start", "year").setText("2026");
		// Month 13 is out of range, so buildInterval is expected to give null instead of an
		// interval.
		field(view, "start", "month").setText("13");
		field(view, "end", "year").setText("2026");
		field(view, "end", "month").setText("1");
		assertNull(view.buildInterval());
		assertTrue(field(view, "start", "month").isShown() || field(view, "start", "month").getVisibility() == android.view.View.VISIBLE);
	}

	private static EditText field(AbsoluteIntervalView<?> view, String bound, String unit) {
		// Field ids follow the pattern interval_set_ followed by the bound, an underscore and the
		// unit, and are looked up by name in the app's package; a name that does not exist gives
		// id 0.
		int id = view.getResources().getIdentifier("interval_set_" + bound + "_" + unit, "id", "com.selvavia");
		return (EditText) view.findViewById(id);
	}
}
