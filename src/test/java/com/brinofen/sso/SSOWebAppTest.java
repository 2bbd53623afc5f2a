/*
 * Starts the web app in an embedded Jetty server on a free port, once for the class, and sends it
 * real HTTP requests carrying SSO cookie sets that the test builds and signs with the webapp's MD5
 * key. A handler on the SSOLOGIN.trc logger collects each login message into a shared list,
 * cleared before every test, so tests can assert exactly which logins the /mer and /usr filters
 * triggered. A /hold servlet gives a session that already carries a named attribute. The SetSSOId,
 * GetSSOId and DelSSOId endpoints are checked by their plain-text bodies and Set-Cookie headers.
 */
package com.brinofen.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.sso.atc.DelSSOId;
import com.brinofen.sso.atc.GetSSOId;
import com.brinofen.sso.atc.SetSSOId;
import com.brinofen.sso.filter.HiMD5SignatureService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web app of src/main/webapp in Jetty, driven by real HTTP requests. */
public class SSOWebAppTest {

	static final String KEY = "YOUR_MD5_KEY"; // md5Key in web.xml
	/**
	 * Holding the logger in a static field keeps it strongly reachable, since java.util.logging
	 * keeps loggers only weakly, so the handler added in start stays attached.
	 */
	static final Logger LOGIN_LOG = Logger.getLogger("SSOLOGIN.trc");
	/**
	 * Jetty's request threads publish to this list while the test thread reads it, hence a
	 * concurrent list.
	 */
	static final List<String> logins = new CopyOnWriteArrayList<String>();
	static Server server;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		LOGIN_LOG.addHandler(new Handler() {
			public void publish(LogRecord r) {
				logins.add(r.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		// Port 0 lets the system pick a free port; the actual port is read back once the server
		// has started.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// With parent-first loading, classes on the test classpath are shared with the test
		// instead of being loaded again by the webapp's own loader.
		webapp.setParentLoaderPriority(true);
		// puts a user into the session, as a finished login does
		webapp.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
				req.getSession().setAttribute(req.getParameter("name"), "user");
			}
		}), "/hold");
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void clearLog() {
		logins.clear();
	}

	/**
	 * Uses the same key as the webapp, so these signatures match the ones the filters and ATCs
	 * compute.
	 */
	static String sign(String source) throws Exception {
		return new HiMD5SignatureService(KEY).signature(source);
	}

	/**
	 * The signature covers the time followed by the id, e.g. time 1700000000000 and id u1 sign
	 * "1700000000000u1".
	 */
	static String signed(String ssoId, long time) throws Exception {
		return "SSOID=" + ssoId + "; SSOTIME=" + time + "; MD5COOKIE=" + sign(time + ssoId);
	}

	static HttpResponse<String> get(String path, String cookie) throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		if (cookie != null) {
			request.header("Cookie", cookie);
		}
		// A fresh client has no cookie handler, so only the given Cookie header is sent and
		// Set-Cookie answers are not remembered between calls.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** the whole Set-Cookie header for the cookie name, or null */
	static String setCookie(HttpResponse<String> response, String name) {
		for (String header : response.headers().allValues("Set-Cookie")) {
			// Matching on name plus '=' keeps one cookie name from matching a longer name that
			// starts with it.
			if (header.startsWith(name + "=")) {
				return header;
			}
		}
		return null;
	}

	static String value(String setCookie) {
		// Takes the text between the first '=' and the first ';', e.g. "SSOTIME=123; Path=/" gives
		// "123"; the header needs a ';' after the value.
		return setCookie.substring(setCookie.indexOf('=') + 1, setCookie.indexOf(';'));
	}

	@Test
	public void merchantFilterLogsInAValidCookieSet() throws Exception {
		assertLogin("/mer/page", "MERSSOLOGIN");
	}

	@Test
	public void personFilterLogsInAValidCookieSet() throws Exception {
		assertLogin("/usr/page", "USRSSOLOGIN");
	}

	private void assertLogin(String path, String txCod) throws Exception {
		// One second in the past, so a renewed SSOTIME from the filter must be strictly greater.
		long time = System.currentTimeMillis() - 1000;
		HttpResponse<String> response = get(path + "?a=1", signed("u1", time));
		String now = value(setCookie(response, "SSOTIME"));
		assertTrue(Long.parseLong(now) > time);
		assertEquals("SSOTIME=" + now + "; Path=/; Domain=.portal.example", setCookie(response, "SSOTIME"));
		// The renewed signature is computed over the new time followed by the unchanged id.
		assertEquals("MD5COOKIE=" + sign(now + "u1") + "; Path=/; Domain=.portal.example", setCookie(response, "MD5COOKIE"));
		// Exactly one login, whose URL includes the query string.
		assertEquals(List.of("SSO login: server [WEBPAY] transaction [" + txCod + "] SSO_ID [u1] REQ_URL [" + base + path + "?a=1]"), logins);
	}

	@Test
	public void personFilterLogsInEachRequestWithItsOwnSSOID() throws Exception {
		// a second request runs while the first is between its cookies and its login
		Logger trace = Logger.getLogger("WEBPAYPersonSSO.trc");
		// Fires inside the first request's thread when the filter traces u1's id, and sends a
		// complete u2 request before the first request logs in; hence the expected order u2 then
		// u1, each with its own id and URL.
		Handler second = new Handler() {
			public void publish(LogRecord r) {
				if ("SSOID:u1".equals(r.getMessage())) {
					try {
						get("/usr/page?id=u2", signed("u2", System.currentTimeMillis()));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
			public void flush() {
			}
			public void close() {
			}
		};
		trace.addHandler(second);
		try {
			get("/usr/page?id=u1", signed("u1", System.currentTimeMillis()));
		} finally {
			// Removed in finally so it cannot fire in later tests that log to the same logger.
			trace.removeHandler(second);
		}
		String login = "SSO login: server [WEBPAY] transaction [USRSSOLOGIN] SSO_ID [%s] REQ_URL [" + base + "/usr/page?id=%s]";
		assertEquals(List.of(String.format(login, "u2", "u2"), String.format(login, "u1", "u1")), logins);
	}

	@Test
	public void filtersDoNotLogInMissingExpiredForgedOrHeldSets() throws Exception {
		// Each pair is a filter path and the session attribute that, once present, stops that
		// filter from logging in.
		for (String[] filter : new String[][] { { "/mer/page", "MER_INF" }, { "/usr/page", "USR_INF" } }) {
			// Four sets in turn: no SSOID, a time 1800000 ms (30 minutes) old, an SSOID that does
			// not match its signature, and a valid set sent with a session that already holds the
			// attribute.
			long now = System.currentTimeMillis();
			get(filter[0], "SSOTIME=" + now + "; MD5COOKIE=" + sign(String.valueOf(now)));
			get(filter[0], signed("u1", now - 1800000));
			HttpResponse<String> forged = get(filter[0], "SSOID=u2; SSOTIME=" + now + "; MD5COOKIE=" + sign(now + "u1"));
			assertNull("a forged SSOID is not signed", setCookie(forged, "MD5COOKIE"));
			// The hold request's session id is sent back so the filter sees a session that has the
			// attribute.
			String session = value(setCookie(get("/hold?name=" + filter[1], null), "JSESSIONID"));
			get(filter[0], signed("u1", now) + "; JSESSIONID=" + session);
			assertEquals(List.of(), logins);
		}
	}

	/** the SSO cookies that a response sets, as a Cookie header */
	static String cookies(HttpResponse<String> response) {
		// Turns the three Set-Cookie values into a Cookie header such as "SSOID=u1; SSOTIME=...;
		// MD5COOKIE=...; ".
		String header = "";
		for (String name : new String[] { "SSOID", "SSOTIME", "MD5COOKIE" }) {
			header += name + "=" + value(setCookie(response, name)) + "; ";
		}
		return header;
	}

	/**
	 * The key, a 30-minute maximum age and the session attribute name go in as request parameters,
	 * which HiATCServlet copies into INP_DAT; each test appends the attribute name.
	 */
	static final String GET = "/GetSSOId?MD5_KEY=" + KEY + "&MAX_TIME=1800000&SESSION_NAME=";

	@Test
	public void setSSOIdSetsTheSignedCookies() throws Exception {
		long before = System.currentTimeMillis();
		HttpResponse<String> response = get("/SetSSOId?SSO_ID=u1&MD5_KEY=" + KEY, null);
		// The servlet prints the ATC's return code, then the OUT_DAT node.
		assertEquals("RET=0\nOUT_DAT{SSO_ID=u1}\n", response.body());
		assertEquals("SSOID=u1; Path=/; Domain=.portal.example", setCookie(response, "SSOID"));
		String time = value(setCookie(response, "SSOTIME"));
		// Greater or equal, because the cookie may carry the same millisecond that was read before
		// the request.
		assertTrue(Long.parseLong(time) >= before);
		assertEquals("MD5COOKIE=" + sign(time + "u1") + "; Path=/; Domain=.portal.example", setCookie(response, "MD5COOKIE"));
	}

	@Test
	public void getSSOIdReadsAValidSet() throws Exception {
		assertEquals("RET=0\nOUT_DAT{SSO_ID=u1}\n", get(GET + "MER_INF", signed("u1", System.currentTimeMillis())).body());
	}

	@Test
	public void getSSOIdGivesNoIdForForgedExpiredOrHeldSets() throws Exception {
		long now = System.currentTimeMillis();
		String none = "RET=0\nOUT_DAT{SSO_ID=}\n";
		// The signature covers u1 while the cookie claims u2.
		assertEquals(none, get(GET + "MER_INF", "SSOID=u2; SSOTIME=" + now + "; MD5COOKIE=" + sign(now + "u1")).body());
		// By the time it is checked the set is at least MAX_TIME old, so it gives no id.
		assertEquals(none, get(GET + "MER_INF", signed("u1", now - 1800000)).body());
		String session = value(setCookie(get("/hold?name=MER_INF", null), "JSESSIONID"));
		assertEquals(none, get(GET + "MER_INF", signed("u1", now) + "; JSESSIONID=" + session).body());
		// The held session hides the id only for the attribute named in SESSION_NAME; asking about
		// USR_INF still gives u1.
		assertEquals("RET=0\nOUT_DAT{SSO_ID=u1}\n", get(GET + "USR_INF", signed("u1", now) + "; JSESSIONID=" + session).body());
	}

	@Test
	public void delSSOIdClearsTheCookies() throws Exception {
		HttpResponse<String> response = get("/DelSSOId", signed("u1", System.currentTimeMillis()));
		assertEquals("RET=0\nOUT_DAT=\n", response.body());
		for (String name : new String[] { "SSOID", "SSOTIME", "MD5COOKIE" }) {
			// Each cookie is overwritten with an empty value on the same path and domain.
			assertEquals(name + "=; Path=/; Domain=.portal.example", setCookie(response, name));
		}
	}

	@Test
	public void atcsAnswerMinusOneWithoutInpDat() throws Exception {
		// Called directly, without the servlet, the message has no INP_DAT node, and each ATC
		// answers -1.
		assertEquals(-1, new SetSSOId().execute(new HiATLParam(), new HiMessageContext(new HiMessage("ATC", "PLTIN0"))));
		assertEquals(-1, new GetSSOId().execute(new HiATLParam(), new HiMessageContext(new HiMessage("ATC", "PLTIN0"))));
		assertEquals(-1, new DelSSOId().execute(new HiATLParam(), new HiMessageContext(new HiMessage("ATC", "PLTIN0"))));
	}

	@Test
	public void cookiesOfSetSSOIdLogInUntilDelSSOId() throws Exception {
		String set = cookies(get("/SetSSOId?SSO_ID=u1&MD5_KEY=" + KEY, null));
		get("/mer/page", set);
		get("/usr/page", set);
		// One login per filter from the cookies that SetSSOId issued.
		assertEquals(2, logins.size());
		String deleted = cookies(get("/DelSSOId", set));
		// Cleared here so that only logins from the deleted cookies are counted next.
		logins.clear();
		get("/mer/page", deleted);
		get("/usr/page", deleted);
		assertEquals(List.of(), logins);
	}
}
