/*
 * Runs HttpService and the checkers against an in-process HttpServer bound to a free local port.
 * /echo reflects the method, raw query, X-Token header and body joined by spaces. /fail always
 * answers 500, and /flap alternates between no and ok. Both of those count their hits in a shared
 * counter.
 */
package com.belrevex.fastaccess.common.hutil;

import static org.junit.Assert.*;

import com.belrevex.fastaccess.common.hutil.returncode.HUtilReturnCode;
import com.belrevex.fastaccess.common.hutil.tencentcloud.checker.Checkers;
import com.belrevex.fastaccess.common.hutil.tencentcloud.checker.HttpServerChecker;
import com.belrevex.fastaccess.common.hutil.tencentcloud.checker.QCheckList;
import com.belrevex.fastaccess.common.hutil.test.IntegrationTests;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(IntegrationTests.class)
public class HttpServiceTest {
	private static HttpServer server;
	private static String host;
	/**
	 * Shared by /fail and /flap, so each test that checks it sets it to 0 first.
	 */
	private static final AtomicInteger calls = new AtomicInteger();

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@BeforeClass
	public static void start() throws IOException {
		// Port 0 lets the system choose a free port, and host is read back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> answer(exchange, 200,
				exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
						+ exchange.getRequestHeaders().getFirst("X-Token") + " "
						+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		server.createContext("/ok", exchange -> answer(exchange, 200, "ok"));
		server.createContext("/json", exchange -> answer(exchange, 200, "{\"code\":\"SUCCESS\"}"));
		server.createContext("/fail", exchange -> answer(exchange, 500, "" + calls.incrementAndGet()));
		server.createContext("/flap", exchange -> answer(exchange, 200, calls.incrementAndGet() % 2 == 0 ? "ok" : "no"));
		server.start();
		host = "127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void requestsCarryParamsHeadersAndBody() {
		HttpService http = new HttpService();
		ImmutableMap<String, String> token = ImmutableMap.of("X-Token", "t");
		// The raw query keeps %2B as given, showing that parameters are joined without encoding;
		// the trailing space is the empty GET body.
		assertEquals("GET a=1&b=%2B t ", http.doGet("http://" + host + "/echo", ImmutableMap.of("a", "1", "b", "%2B"), token));
		// With an existing ?q=1 the parameter is appended with &; no X-Token header shows as null
		// in the echo.
		assertEquals("GET q=1&a=1 null ", http.doHttpsGet("http://" + host + "/echo?q=1", ImmutableMap.of("a", "1"), null));
		// A form POST has no query, and its parameters arrive as the body a=1.
		assertEquals("POST null t a=1", http.doPost("http://" + host + "/echo", ImmutableMap.of("a", "1"), token));
		assertEquals("POST null null {\"k\":1}", http.doHttpsPost("http://" + host + "/echo", "{\"k\":1}", null));
	}

	@Test
	public void failedCallsAreRetriedThenThrown() throws IOException {
		calls.set(0);
		try {
			new HttpService(1000, 1000, 2).doGet("http://" + host + "/fail");
			fail();
		} catch (HException e) {
			assertTrue(HUtilReturnCode.isHttpException(e));
			assertTrue(e.getMessage(), e.getMessage().contains("/fail") && e.getMessage().contains("500"));
		}
		// retry 2 means one try plus two retries, so the server sees three hits.
		assertEquals(3, calls.get());

		int closed;
		// Taking a free port and closing it gives an address where the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		try {
			new HttpService().doPost("http://127.0.0.1:" + closed + "/", "body", null);
			fail();
		} catch (HException e) {
			assertEquals(HUtilReturnCode.HTTP_EXCEPTION.getCode(), e.getCode());
		}
	}

	@Test
	public void checkListFailsWhenOneCheckerFails() {
		QCheckList list = new QCheckList();
		list.add(Checkers.createOpenApi("page", host, "/ok"));
		assertTrue(list.check());
		list.add(Checkers.createOpenApi("broken", host, "/fail"));
		// One failing checker makes the whole list fail.
		assertFalse(list.check());
	}

	@Test
	public void checkerNeedsTwoPassesInARow() {
		assertTrue(new HttpServerChecker("json", "http://" + host + "/json").check());
		calls.set(0);
		// /flap alternates no and ok on each hit, and the checker is expected to return false
		// after exactly five requests.
		assertFalse(new HttpServerChecker("flap", "http://" + host + "/flap").check());
		assertEquals(5, calls.get());
	}
}
