package com.selvavia;

import biserver.BiServer;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that need the BI server stand-in: it runs for each test. */
public abstract class ServerTest {

	protected BiServer server;

	@Before
	public void startServer() throws Exception {
		server = ServerTestSupport.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
