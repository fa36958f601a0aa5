/*
 * Wraps two RESTEasy client proxies and the Apache HttpClient they share, so every web service
 * call goes out with one cookie store. create builds the HttpClient, registers an https scheme
 * that accepts self-signed certificates when the URL uses https, and binds both proxies to the
 * same executor. login performs a container form login against pages under the base URL. It fails
 * unless the POST was answered by a redirect and a JSESSIONID cookie is present. Because that
 * cookie lives in the shared client, later getSerialNumber and ping calls, which only delegate to
 * the proxies, carry the session, so callers run create, then login, then the service methods.
 */
package de.seldelia.infomandb.client;

import de.seldelia.infomandb.api.InfomanDBCommonWS;
import de.seldelia.infomandb.api.SearchDeviceWS;
import de.seldelia.infomandb.api.model.ValueWrapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.jboss.resteasy.client.ClientExecutor;
import org.jboss.resteasy.client.ProxyFactory;
import org.jboss.resteasy.client.core.executors.ApacheHttpClient4Executor;
import org.jboss.resteasy.plugins.providers.RegisterBuiltin;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

/**
 * Client
 *
 */

public class InfomanDBClient implements SearchDeviceWS, InfomanDBCommonWS {

	private final SearchDeviceWS infomanWS;
	private final InfomanDBCommonWS commonWS;
	/**
	 * Shared by login and, through the executor, by both proxies; its cookie store holds the
	 * session later calls rely on.
	 */
	private final DefaultHttpClient httpClient;
	/**
	 * Base URL exactly as passed to create; buildURL adds the trailing slash when login pages are
	 * addressed.
	 */
	private final String url;
	private String username;
	private char[] password;
	
	public void setPassword(char[] password) {
		this.password = password;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	private InfomanDBClient(String url, DefaultHttpClient httpClient,
			SearchDeviceWS infomanWS, InfomanDBCommonWS commonWS) {
		this.url = url;
		this.httpClient = httpClient;
		this.infomanWS = infomanWS;
		this.commonWS = commonWS;
	}

	public static InfomanDBClient create(String url) {
		// Registers RESTEasy's built-in providers on the global factory on every call, before any
		// proxy is built.
		RegisterBuiltin.register(ResteasyProviderFactory.getInstance());

		try {
			URL webserviceURL = new URL(url);
			final DefaultHttpClient httpClient = new DefaultHttpClient();

			// Only https URLs get the custom socket factory; http keeps the client's default
			// schemes.
			if (webserviceURL.getProtocol().equals("https")) {
				SSLSocketFactory socketFactory = new SSLSocketFactory(
						new TrustSelfSignedStrategy());
				// URLs without an explicit port report -1
				int port = webserviceURL.getPort() != -1 ? webserviceURL.getPort()
						: webserviceURL.getDefaultPort();
				Scheme sch = new Scheme("https", port,
						socketFactory);
				httpClient.getConnectionManager().getSchemeRegistry()
						.register(sch);
			}

			final ClientExecutor executor = new ApacheHttpClient4Executor(
					httpClient);

			// Both proxies use one executor and thus one HttpClient, so the login session applies
			// to each.
			SearchDeviceWS infomanWS = ProxyFactory.create(
					SearchDeviceWS.class, webserviceURL.toString(), executor);
			InfomanDBCommonWS commonWS = ProxyFactory.create(
					InfomanDBCommonWS.class, webserviceURL.toString(), executor);

			return new InfomanDBClient(url, httpClient, infomanWS, commonWS);
		} catch (Exception ex) {
			// Malformed URLs and any other setup failure surface as IllegalArgumentException with
			// the cause attached.
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Uses the credentials from the setters; if no password was set, new String(null) in login
	 * throws NullPointerException.
	 */
	public void login() throws IOException, InfomanDBAccessDeniedException {
		login(username, password);
	}

	/**
	 * Redirect strategy installed only for the login POST; it records whether a 302 with a
	 * Location header answered a POST, which login reads as success.
	 */
	class InfomanAccessDeniedHttpPostFollowRedirectStrategy extends DefaultRedirectStrategy {
		private boolean redirected;

		public boolean isRedirected() {
			return redirected;
		}

		/**
		 * Unlike the inherited check, a 302 answering a POST is followed when a Location header is
		 * present; every other status is decided by DefaultRedirectStrategy.
		 */
		@Override
		public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context)
				throws ProtocolException {
			        if (response == null) {
			            throw new IllegalArgumentException("HTTP response may not be null");
			        }

			        int statusCode = response.getStatusLine().getStatusCode();
			        String method = request.getRequestLine().getMethod();
			        Header locationHeader = response.getFirstHeader("location");
			        switch (statusCode) {
					case HttpStatus.SC_MOVED_TEMPORARILY:
						boolean redirectNecessary = method.equalsIgnoreCase(HttpPost.METHOD_NAME)
			                    && locationHeader != null;
						// The flag only ever goes from false to true, so a later 302 in the same
						// redirect chain cannot clear it.
						if (!redirected)
						    redirected = redirectNecessary;
						return redirectNecessary;
			        default: return super.isRedirected(request, response, context);
			        }
		}

	}

	public static void main(String[] args) throws Exception {
		// Shows the required order: create, login, then a service call.
		InfomanDBClient client = create("http://localhost:8080/infomanDB");
		client.login("admin", "mypassword".toCharArray());
		client.ping();
	}

	public void login(String username, char[] password)
			throws IOException, InfomanDBAccessDeniedException {
		// get session cookie by accessing index site
		BasicResponseHandler responseHandler = new BasicResponseHandler();
		// BasicResponseHandler returns the body, discarded here, and throws HttpResponseException
		// for a final status of 300 or above.
		HttpGet get = new HttpGet(buildURL(url, "pages/login/welcome.jsf").toString()); 
		httpClient.execute(get, responseHandler);

		// do login
		HttpPost post = new HttpPost(buildURL(url, "pages/login/j_security_check").toString());
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// j_username and j_password are the field names servlet form authentication reads at
		// j_security_check.
		nvps.add(new BasicNameValuePair("j_username", username));
		nvps.add(new BasicNameValuePair("j_password", new String(password)));
		nvps.add(new BasicNameValuePair("login", ""));
		post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		
		InfomanAccessDeniedHttpPostFollowRedirectStrategy accessdeniedRedirectStrategy = new InfomanAccessDeniedHttpPostFollowRedirectStrategy();
		httpClient.setRedirectStrategy(accessdeniedRedirectStrategy);
		
		httpClient.execute(post, responseHandler);
		// Afterwards the client goes back to standard redirect handling, so service calls are not
		// subject to the login rule.
		httpClient.setRedirectStrategy(new DefaultRedirectStrategy());
		
		// a successful login answers the POST with a redirect
		if (!accessdeniedRedirectStrategy.isRedirected()) {
			throw new InfomanDBAccessDeniedException(username);
		}

		// Only confirms the container issued a session; the cookie is not kept separately because
		// the cookie store keeps sending it.
		Cookie sessionCookie = findCookie(httpClient.getCookieStore().getCookies(),
				"JSESSIONID");
		if (sessionCookie == null) {
			throw new IllegalStateException("session cookie not found");
		}
	}

	protected static URL buildURL(String url, String path) throws MalformedURLException {
		if (!url.endsWith("/")) {
			url += "/";
		}
		url += path;
		return new URL(url);
	}

	@Override
	public ValueWrapper getSerialNumber(String deviceType,
			String hardwareSerialNumber) {
		// Delegates to the proxy; the request carries whatever session the shared client holds.
		return infomanWS.getSerialNumber(deviceType, hardwareSerialNumber);
	}

	/**
	 * Returns the first cookie whose name matches exactly, case-sensitively, or null when none
	 * does.
	 */
	private Cookie findCookie(List<Cookie> cookies, String cookieName) {
		for (Cookie cookie : cookies) {
			if (cookieName.equals(cookie.getName())) {
				return cookie;
			}
		}
		return null;
	}

	@Override
	public String ping() {
		// Delegates to the common service proxy over the same shared client and session.
		return commonWS.ping();
	}

}
