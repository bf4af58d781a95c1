/*
 * Exports EchoService over Dubbo once for the whole class, on a free loopback port with no
 * registry, the netty4 server, the jmxfixed thread pool and the business filter, then reaches it
 * through a reference that uses a direct URL. The tests check the effects of that filter. Returned
 * ReturnValues carry the caller's REQUEST_ID attachment. A plain exception comes back as a
 * SYSTEM_EXCEPTION HException that carries the group, description, request id and an exception id.
 * A business HException keeps its message and gets no exception id. The tests also check that the
 * pool is visible as an MBean and that telnet status and the provider checker work against the
 * live port.
 */
package com.belrevex.fastaccess.common.hutil.dubbo;

import static org.junit.Assert.*;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.RpcContext;
import com.belrevex.fastaccess.common.hutil.Telnet;
import com.belrevex.fastaccess.common.hutil.tencentcloud.checker.Checkers;
import com.belrevex.fastaccess.common.hutil.test.IntegrationTests;
import com.belrevex.fastaccess.common.returnvalue.HReturnUtil;
import com.belrevex.fastaccess.common.returnvalue.ReturnValue;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;
import com.belrevex.fastaccess.common.returnvalue.exception.enums.HExceptionEnum;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(IntegrationTests.class)
public class DubboProviderTest {

	public interface EchoService {
		ReturnValue<String> echo(String s) throws HException;

		String fail() throws HException;

		String business() throws HException;
	}

	/**
	 * One method per case the filter has to handle: a normal ReturnValue, a plain runtime
	 * exception and a business HException built from PARAMETER_NOT_FOUND with the attribute
	 * name=id.
	 */
	public static class EchoServiceImpl implements EchoService {
		public ReturnValue<String> echo(String s) {
			return HReturnUtil.creatSuccessful(s);
		}

		public String fail() {
			throw new IllegalStateException("db down");
		}

		public String business() {
			throw HException.HExceptionBuilder.newBuilder(HExceptionEnum.PARAMETER_NOT_FOUND).addAttribute("name", "id").build();
		}
	}

	private static int port;
	private static EchoService echo;

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void export() throws Exception {
		port = freePort();
		ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
		protocol.setHost("127.0.0.1");
		protocol.setServer("netty4");
		protocol.setThreadpool("jmxfixed");
		ServiceConfig<EchoService> service = new ServiceConfig<EchoService>();
		service.setApplication(new ApplicationConfig("demo-app"));
		// With no registry the service is only reachable by its address, which is why the
		// reference below uses setUrl.
		service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
		service.setProtocol(protocol);
		service.setInterface(EchoService.class);
		service.setRef(new EchoServiceImpl());
		// Selects the filter by its name "business"; the tests only check its effects on results
		// and exceptions.
		service.setFilter("business");
		service.export();

		ReferenceConfig<EchoService> reference = new ReferenceConfig<EchoService>();
		reference.setApplication(new ApplicationConfig("demo-consumer"));
		reference.setInterface(EchoService.class);
		reference.setUrl("dubbo://127.0.0.1:" + port);
		reference.setClient("netty4");
		echo = reference.get();
	}

	@Test
	public void returnValueCarriesRequestId() {
		// The attachment goes with the next call made from this thread; the test expects it back
		// as the result's request id.
		RpcContext.getContext().setAttachment("REQUEST_ID", "req-1");
		ReturnValue<String> value = echo.echo("hi");
		assertEquals("hi", value.getValue());
		assertEquals("req-1", value.getRequestId());
	}

	@Test
	public void systemErrorIsWrappedWithIds() {
		RpcContext.getContext().setAttachment("REQUEST_ID", "req-2");
		try {
			echo.fail();
			fail();
		} catch (HException e) {
			assertEquals(HExceptionEnum.SYSTEM_EXCEPTION.getCode(), e.getCode());
			assertEquals("demo-app", e.getGroup());
			assertEquals("db down", e.getDesc());
			assertEquals("req-2", e.getRequestId());
			// The exception id begins with the provider's application name from ApplicationConfig
			// and an underscore; the id is also the assertion message, so it is shown if the check
			// fails.
			assertTrue(e.getExceptionId(), e.getExceptionId().startsWith("demo-app_"));
		}
		try {
			echo.business();
			fail();
		} catch (HException e) {
			// The message is PARAMETER_NOT_FOUND's text with #{name} filled in by "id"; business
			// errors get no exception id.
			assertEquals("参数[id]找不到", e.getMessage());
			assertNull(e.getExceptionId());
		}
	}

	@Test
	public void executorIsSeenAsMBean() throws Exception {
		// One call first, so that the pool has created at least one worker before its MBean is
		// read.
		echo.echo("x");
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The test expects exactly one match, the pool of this provider.
		Set<ObjectName> names = server.queryNames(new ObjectName("dubbo.threadpool:type=ThreadPoolStatus,*"), null);
		assertEquals(1, names.size());
		ObjectName name = names.iterator().next();
		assertTrue((Integer) server.getAttribute(name, "Threads") >= 1);
		// a worker may still count as active just after the reply is sent
		for (int i = 0; i < 50 && !server.getAttribute(name, "Threads").equals(server.getAttribute(name, "Idel")); i++) {
			Thread.sleep(20);
		}
		// Threads equal to Idel means that no worker is busy; the loop above gives this up to 50 ×
		// 20 ms, about 1 s, to happen.
		assertEquals(server.getAttribute(name, "Threads"), server.getAttribute(name, "Idel"));
	}

	@Test
	public void telnetStatusAndProviderCheck() throws Exception {
		// Dubbo's telnet command status answers with a line that begins with OK while the provider
		// is running.
		assertTrue(Telnet.telnet("127.0.0.1", port, "status").startsWith("OK"));
		assertTrue(Checkers.createProvider("demo", "127.0.0.1", port).check());
		// freePort closes its socket again, so this port is known to have no listener and the
		// check must fail.
		assertFalse(Checkers.createProvider("closed", "127.0.0.1", freePort()).check());

		// a server that closes at once: the reader ends at the end of the stream, not at the 3 s timeout
		try (ServerSocket closing = new ServerSocket(0)) {
			// Accepts one connection and closes it at once; exceptions are ignored because only
			// the close matters to the test.
			new Thread(() -> {
				try {
					closing.accept().close();
				} catch (Exception e) {
				}
			}).start();
			long start = System.currentTimeMillis();
			assertEquals("", Telnet.telnet("127.0.0.1", closing.getLocalPort(), "status"));
			// 2000 ms leaves a margin under the 3 s timeout named above, so passing shows the read
			// ended at the end of the stream.
			assertTrue(System.currentTimeMillis() - start < 2000);
		}
	}
}
