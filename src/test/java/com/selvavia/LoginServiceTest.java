/*
 * Runs LoginService against a local HTTP server that answers every path with a status and body set
 * per call, and checks how each refusal body maps to a login error type. The server's address is
 * stored as the service URL preference before OAuthInfo is initialised.
 */
package com.selvavia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.selvavia.net.OAuthInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mapping of the server's refusals to login errors, against a server answering as told. */
@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

	private HttpServer server;
	private int status;
	private String body;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Status and body are read from the fields at request time, so each login call sets them
		// first.
		server.createContext("/", ex -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SERVICE_URL", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
		OAuthInfo.get().init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private LoginService.LoginError login(int status, String body) {
		this.status = status;
		this.body = body;
		// One-element arrays let the anonymous callbacks hand their result back to this method.
		LoginService.LoginError[] error = new LoginService.LoginError[1];
		boolean[] done = new boolean[1];
		new LoginService().login(Robolectric.buildActivity(Activity.class).setup().get(), "u", "p",
				new LoginService.LoginResponse() {
					@Override
					public void success() {
						done[0] = true;
					}

					@Override
					public void fail(LoginService.LoginError e) {
						error[0] = e;
						done[0] = true;
					}
				});
		AppTestSupport.waitFor(() -> done[0]);
		// Success leaves the error null, so null means the login went through.
		return error[0];
	}

	@Test
	public void refusalsMapToTheirErrorTypes() {
		assertEquals(LoginService.LoginErrorType.TIMESTAMP_REFUSED, login(400, "oauth_problem=timestamp_refused").type);
		assertEquals(LoginService.LoginErrorType.PICCOLO_NOT_ENABLED, login(403, "oauth_problem=piccolo_not_enabled").type);
		LoginService.LoginError other = login(403, "oauth_problem=something_else");
		assertEquals(LoginService.LoginErrorType.OTHER, other.type);
		// For an unrecognised problem, the message is the HTTP status as text.
		assertEquals("403", other.message);
	}
}
