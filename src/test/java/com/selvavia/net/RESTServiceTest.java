package com.selvavia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.selvavia.ServerTest;
import com.selvavia.ServerTestSupport;

import org.apache.tapestry5.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RESTServiceTest extends ServerTest {

	/**
	 * JUnit 4 builds a new test object for each test method, so every test gets its own service,
	 * and tearDown shuts it down.
	 */
	private final RESTService service = new RESTService();

	@After
	public void tearDown() {
		service.shutdown();
	}

	@Test
	public void statusOutside2xxGivesApiExceptionWithCodeAndBody() {
		try {
			service.getAsString("reports");
			fail("no token, no answer");
		} catch (ApiException e) {
			assertEquals(401, e.getCode());
			assertEquals("oauth_problem=token_rejected", e.getContent());
		}
		// The login needs an Activity, so Robolectric builds one. The same service instance then
		// gets answers, which shows it picks up the login without being created again.
		ServerTestSupport.login(Robolectric.buildActivity(Activity.class).setup().get(), "alice", "wonderland");
		assertTrue(service.getAsString("reports").contains("\"Sales 2026\""));
		try {
			service.getAsString("reports/none");
			fail("unknown report");
		} catch (ApiException e) {
			assertEquals(404, e.getCode());
			assertEquals("no such reports", e.getContent());
		}
	}

	@Test
	public void reportIsFetchedAgainOnlyWhenItsLastChangeDiffers() {
		ServerTestSupport.login(Robolectric.buildActivity(Activity.class).setup().get(), "alice", "wonderland");
		String first = service.getReportFromCache("r1", "2026-12-01 10:00");
		// With the server down, any request fails. So the equal JSON below can only have come from
		// the cache, because the last change passed is the same.
		server.stop();
		assertEquals(new JSONObject(first).toCompactString(),
				new JSONObject(service.getReportFromCache("r1", "2026-12-01 10:00")).toCompactString());
		try {
			service.getReportFromCache("r1", "2026-12-24 18:00");
			fail("a changed report must come from the server, which is stopped");
		} catch (RuntimeException expected) {
			// the request failed
		}
	}
}
