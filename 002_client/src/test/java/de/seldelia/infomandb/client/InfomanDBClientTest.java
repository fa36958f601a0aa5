/*
 * Tests InfomanDBClient end to end against InfomanDBServerStub instances served by the JDK
 * HttpServer. One plain HTTP server and one HTTPS server are started once for the class and shared
 * by the tests, while each test builds its own client. The expected values follow the server code:
 * ping answers "pong " plus the logged-in name, and any /rest/ path without a logged-in session
 * gets a 401.
 */
package de.seldelia.infomandb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import de.seldelia.infomandb.stubs.InfomanDBServerStub;

import org.jboss.resteasy.client.ClientResponseFailure;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class InfomanDBClientTest {

	private static HttpServer http;
	private static HttpServer https;

	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 lets the system pick a free port, so url reads the bound port back from the
		// server.
		http = InfomanDBServerStub.start(0, false);
		https = InfomanDBServerStub.start(0, true);
	}

	@AfterClass
	public static void stopServers() {
		http.stop(0);
		https.stop(0);
	}

	private static String url(String scheme, HttpServer server) {
		return scheme + "://localhost:" + server.getAddress().getPort() + "/infomanDB";
	}

	@Test
	public void loginPingAndSerialNumbers() throws Exception {
		InfomanDBClient client = InfomanDBClient.create(url("http", http));
		client.setUsername("operator");
		client.setPassword("secret".toCharArray());
		client.login();
		assertEquals("pong operator", client.ping());
		assertEquals("SN-2024-0002", client.getSerialNumber("router", "HW-1002").getValue());
		assertEquals("SN-2025-0101", client.getSerialNumber("switch", "HW-2001").getValue());
		// The server looks up the key type/serial, so this null expectation depends on
		// devices.properties having no switch/HW-1002 entry.
		assertNull(client.getSerialNumber("switch", "HW-1002").getValue());
	}

	@Test(expected = InfomanDBAccessDeniedException.class)
	public void wrongPasswordIsRefused() throws Exception {
		InfomanDBClient.create(url("http", http)).login("admin", "secret".toCharArray());
	}

	@Test(expected = ClientResponseFailure.class)
	public void pingWithoutLoginIsRefused() {
		InfomanDBClient.create(url("http", http)).ping();
	}

	@Test
	public void loginAndPingOverHttpsWithSelfSignedCertificate() throws Exception {
		InfomanDBClient client = InfomanDBClient.create(url("https", https));
		client.login("admin", "mypassword".toCharArray());
		assertEquals("pong admin", client.ping());
	}

	@Test
	public void mainLogsInAndPingsOnPort8080() throws Exception {
		// This binds the fixed port 8080, so the test fails with a bind error when that port is
		// taken; the finally block stops the server even if main throws, and the test asserts
		// nothing beyond main not throwing.
		HttpServer server = InfomanDBServerStub.start(8080, false);
		try {
			InfomanDBClient.main(new String[0]);
		} finally {
			server.stop(0);
		}
	}
}
