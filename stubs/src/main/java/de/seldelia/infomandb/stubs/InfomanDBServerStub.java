/*
 * Stand-in for the InfomanDB server, which is not part of this repository: serves under /infomanDB
 * only what InfomanDBClient calls (the form login and the REST paths of InfomanDBCommonWS and
 * SearchDeviceWS), with the users and devices of users.properties and devices.properties.
 */
package de.seldelia.infomandb.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import de.seldelia.infomandb.api.model.ValueWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.bind.JAXB;

public class InfomanDBServerStub {

	private static final String CONTEXT = "/infomanDB";
	private static final String WELCOME = "/pages/login/welcome.jsf";

	private final Properties users = load("users.properties");
	private final Properties devices = load("devices.properties");
	/** session id to logged-in user name, "" while not logged in */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, false);
		System.out.println("InfomanDB server stand-in listening on http://localhost:"
				+ server.getAddress().getPort() + CONTEXT);
	}

	/** Starts the stand-in on the port (0: a free one), over https with localhost.p12 if asked. */
	public static HttpServer start(int port, boolean https) throws Exception {
		InetSocketAddress address = new InetSocketAddress("localhost", port);
		HttpServer server;
		if (https) {
			char[] password = "changeit".toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(InfomanDBServerStub.class.getResourceAsStream("/localhost.p12"), password);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keyStore, password);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		InfomanDBServerStub stub = new InfomanDBServerStub();
		server.createContext(CONTEXT, exchange -> {
			try {
				stub.handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
		String session = sessionId(exchange);
		String user = session == null ? null : sessions.get(session);
		if (path.equals(WELCOME)) {
			if (user == null) {
				session = UUID.randomUUID().toString();
				sessions.put(session, "");
				exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=" + CONTEXT);
			}
			send(exchange, 200, "text/html", "<html><body>InfomanDB</body></html>");
		} else if (path.equals("/pages/login/j_security_check") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = parse(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
			String name = form.get("j_username");
			if (user != null && name != null && form.get("j_password").equals(users.getProperty(name))) {
				sessions.put(session, name);
				exchange.getResponseHeaders().add("Location", CONTEXT + WELCOME);
				send(exchange, 302, "text/html", "");
			} else {
				send(exchange, 200, "text/html", "<html><body>Login failed</body></html>");
			}
		} else if (path.startsWith("/rest/") && (user == null || user.isEmpty())) {
			send(exchange, 401, "text/plain", "not logged in");
		} else if (path.equals("/rest/common/ping")) {
			send(exchange, 200, "text/plain", "pong " + user);
		} else if (path.equals("/rest/device/serialNumber")) {
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			ValueWrapper result = new ValueWrapper();
			result.setValue(devices.getProperty(query.get("deviceType") + "/" + query.get("hardwareSerialNumber")));
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			JAXB.marshal(result, xml);
			send(exchange, 200, "application/xml", xml.toString("UTF-8"));
		} else {
			send(exchange, 404, "text/plain", "not found");
		}
	}

	private static String sessionId(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			if (pair[0].equals("JSESSIONID") && pair.length == 2) {
				return pair[1];
			}
		}
		return null;
	}

	private static Map<String, String> parse(String encoded) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] nameValue = pair.split("=", 2);
			values.put(URLDecoder.decode(nameValue[0], "UTF-8"),
					nameValue.length == 2 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Properties load(String resource) {
		Properties properties = new Properties();
		try (InputStream in = InfomanDBServerStub.class.getResourceAsStream("/" + resource)) {
			properties.load(in);
		} catch (IOException ex) {
			throw new IllegalStateException(resource, ex);
		}
		return properties;
	}
}
