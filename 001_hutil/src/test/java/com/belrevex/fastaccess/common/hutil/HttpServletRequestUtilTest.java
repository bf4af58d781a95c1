/*
 * Tests HttpServletRequestUtil and HSdkRequestLogUtil with Mockito requests whose method and body
 * are set per test. It covers query string building and parsing, form and line-based POST
 * decoding, XML bodies, client IP lookup and slow-request logging.
 */
package com.belrevex.fastaccess.common.hutil;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.belrevex.fastaccess.common.hutil.test.UnitTests;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(UnitTests.class)
public class HttpServletRequestUtilTest {

	/**
	 * Builds a mocked request whose input stream reads the given body as UTF-8 bytes; other
	 * getters return Mockito defaults such as null.
	 */
	private HttpServletRequest request(String method, String body) throws IOException {
		final ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes("UTF-8"));
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getMethod()).thenReturn(method);
		when(request.getInputStream()).thenReturn(new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}
		});
		return request;
	}

	@Test
	public void queryStringsAreSortedAndSplit() throws IOException {
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("b", new String[] { "2" });
		params.put("a", new String[] { "1", "x" });
		HttpServletRequest get = request("get", "");
		when(get.getParameterMap()).thenReturn(params);
		// Keys come out sorted although b was added first, and only the first value of the
		// multi-valued a is used.
		assertEquals("a=1&b=2", HttpServletRequestUtil.toQueryString(get));
		// The empty body means the value 1 can only come from the parameter map, even with the
		// lowercase method get.
		assertEquals("1", HttpServletRequestUtil.transferRequest(get, "c").get("a"));

		Map<String, String> split = HttpServletRequestUtil.transferStrToMap("a=1&sign=ab==&c");
		// Each pair splits at the first =, so sign keeps ab==, and c without = maps to an empty
		// string. The expected text also fixes the key order.
		assertEquals("{a=1, c=, sign=ab==}", split.toString());
	}

	@Test
	public void postBodiesAreDecoded() throws IOException {
		Map<String, String> form = HttpServletRequestUtil.transferRequest(request("POST", "a=1&b=%E4%BD%A0&c"), "c");
		assertEquals("1", form.get("a"));
		// Percent-encoded UTF-8 in a form body is expected to be decoded.
		assertEquals("你", form.get("b"));
		assertEquals("", form.get("c"));

		Map<String, String> lines = HttpServletRequestUtil
				.transferPostStringWithoutSymbol(request("POST", "a=1\nb=x%3D\nbad\nd=1=2"), "c");
		// Lines are newline-separated. bad without = and d=1=2 with two = signs are dropped, and
		// x%3D decodes to x=. The TreeMap copy fixes the print order.
		assertEquals("{a=1, b=x=}", new java.util.TreeMap<String, String>(lines).toString());
	}

	@Test
	public void xmlBodyGivesRootOrNull() throws IOException {
		assertEquals("5", HttpServletRequestUtil.transferXmlRequest(request("POST", "<xml><id>5</id></xml>"), "c")
				.elementText("id"));
		// A body with a DOCTYPE entity declaration gives null, as does text that is not XML.
		assertNull(HttpServletRequestUtil.transferXmlRequest(
				request("POST", "<!DOCTYPE x [<!ENTITY e \"v\">]><x>&e;</x>"), "c"));
		assertNull(HttpServletRequestUtil.transferXmlRequest(request("POST", "not xml"), "c"));
	}

	@Test
	public void clientIpPrefersRealIpHeader() throws IOException {
		HttpServletRequest request = request("GET", "");
		when(request.getRemoteAddr()).thenReturn("10.1.1.1");
		assertEquals("10.1.1.1", HttpServletRequestUtil.getIp(request));
		when(request.getHeader("X-Real-IP")).thenReturn("10.2.2.2");
		// Once X-Real-IP is set it is preferred over the remote address.
		assertEquals("10.2.2.2", HttpServletRequestUtil.getIp(request));
	}

	@Test
	public void onlySlowRequestsAreLogged() throws IOException {
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger("BELREVEX");
		// A handler on the named logger captures records so the test can count them, and it is
		// removed in finally.
		logger.addHandler(handler);
		try {
			HttpServletRequest request = request("GET", "");
			when(request.getParameter("uid")).thenReturn("u1");
			when(request.getHeader("clientTime")).thenReturn(String.valueOf(System.currentTimeMillis()));
			HSdkRequestLogUtil.printRequestTimeLog(request, "m");
			assertTrue(records.isEmpty());

			// A clientTime 5 s in the past is expected to produce exactly one record carrying the
			// uid as JSON.
			when(request.getHeader("clientTime")).thenReturn(String.valueOf(System.currentTimeMillis() - 5000));
			HSdkRequestLogUtil.printRequestTimeLog(request, "m");
			assertEquals(1, records.size());
			assertTrue(records.get(0).getMessage(), records.get(0).getMessage().contains("\"uid\":\"u1\""));

			// An unparsable clientTime is expected to log nothing.
			when(request.getHeader("clientTime")).thenReturn("yesterday");
			HSdkRequestLogUtil.printRequestTimeLog(request, "m");
			assertEquals(1, records.size());
		} finally {
			logger.removeHandler(handler);
		}
	}
}
