package com.belrevex.fastaccess.common.hutil;

import static org.junit.Assert.*;

import com.belrevex.fastaccess.common.hutil.returncode.HUtilReturnCode;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;
import com.belrevex.fastaccess.common.hutil.test.IntegrationTests;
import com.belrevex.fastaccess.common.stubs.ForwardServiceStub;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(IntegrationTests.class)
public class HttpServiceV4Test {
	private HttpServer target;
	private String page;
	private final AtomicInteger forwarded = new AtomicInteger();
	private final StringBuffer schemes = new StringBuffer();

	@Before
	public void start() throws IOException {
		target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		target.createContext("/page", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ exchange.getRequestHeaders().getFirst("X-A") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		target.createContext("/forward", exchange -> {
			forwarded.incrementAndGet();
			byte[] form = exchange.getRequestBody().readAllBytes();
			schemes.append(new String(form, StandardCharsets.UTF_8).replaceAll("(^|.*&)http=(\\w+).*", "$2 "));
			exchange.setStreams(new ByteArrayInputStream(form), null);
			ForwardServiceStub.forward(exchange);
		});
		target.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		target.start();
		page = "http://127.0.0.1:" + target.getAddress().getPort() + "/page";
	}

	@After
	public void stop() {
		target.stop(0);
	}

	@Test
	public void callsGoThroughTheForwardingService() {
		HttpServiceV4 http = new HttpServiceV4(page.replace("/page", "/forward"), 2000, 1000, 0);
		Map<String, String> params = ImmutableMap.of("a", "1");
		Map<String, String> headers = ImmutableMap.of("X-A", "h");
		assertEquals("GET a=1 h ", http.doGet(page, params, headers));
		assertEquals("GET a=1 h ", http.doHttpsGet(page, params, headers));
		assertEquals("POST null h a=1", http.doPost(page, params, headers));
		assertEquals("POST null h a=1", http.doHttpsPost(page, params, headers));
		assertEquals("POST null h {\"x\":\"&=\"}", http.doPost(page, "{\"x\":\"&=\"}", headers));
		assertEquals("POST null null raw", http.doHttpsPost(page, "raw", null));
		assertEquals(6, forwarded.get());
		assertEquals("true false true false true false ", schemes.toString());
	}

	@Test
	public void directCallAnswersWhenForwardingIsDown() throws IOException {
		HttpServer forward = ForwardServiceStub.start(0);
		String forwardUrl = "http://127.0.0.1:" + forward.getAddress().getPort() + "/forward";
		forward.stop(0);
		assertEquals("GET a=1 null ", new HttpServiceV4(forwardUrl, 2000, 1000, 0).doGet(page, ImmutableMap.of("a", "1"), null));
	}

	@Test
	public void failedTargetReachesCallerAsHttpException() throws IOException {
		HttpServer forward = ForwardServiceStub.start(0);
		try {
			HttpServiceV4 http = new HttpServiceV4("http://127.0.0.1:" + forward.getAddress().getPort() + "/", 2000, 1000, 0);
			target.stop(0);
			http.doPost(page, "body", null);
			fail();
		} catch (HException e) {
			assertTrue(HUtilReturnCode.isHttpException(e));
		} finally {
			forward.stop(0);
		}
	}
}
