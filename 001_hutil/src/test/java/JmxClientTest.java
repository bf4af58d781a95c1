/*
 * Starts a second JVM running JMXFixedThreadPool with remote JMX open on a free local port. It
 * then reads attributes and invokes an operation over JMX, and expects null for a bean that does
 * not exist.
 */
import static org.junit.Assert.*;

import com.belrevex.fastaccess.common.hutil.dubbo.threadpool.JMXFixedThreadPool;
import com.belrevex.fastaccess.common.hutil.test.IntegrationTests;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(IntegrationTests.class)
public class JmxClientTest {

	@Test
	public void readsAttributesAndInvokesOperations() throws Exception {
		int port;
		// Binding port 0 picks a free port; closing the socket releases it for the child JVM.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process jvm = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "-Dcom.sun.management.jmxremote.port=" + port,
				"-Dcom.sun.management.jmxremote.host=127.0.0.1", "-Djava.rmi.server.hostname=127.0.0.1",
				"-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false",
				JMXFixedThreadPool.class.getName()).start();
		try {
			String ipport = "127.0.0.1:" + port;
			String pool = "com.belrevex.fastaccess.common.hutil.dubbo.threadpool:type=ThreadPoolStatus";
			String threads = null;
			// The child needs time to start, so the attribute is polled every 200 ms for up to 20
			// s until it is not null.
			for (int i = 0; i < 100 && threads == null; i++) {
				Thread.sleep(200);
				threads = JmxClient.getAttribute(ipport, pool, "Threads");
			}
			assertEquals("0", threads);
			assertEquals("false", JmxClient.getAttribute(ipport, pool, "LowOnThreads"));
			// Asks for the CPU time of thread id 1, passing the parameter type by name as long.
			String cpu = JmxClient.invoke(ipport, "java.lang:type=Threading", "getThreadCpuTime", new Object[] { 1L },
					new String[] { "long" });
			assertTrue(cpu, Long.parseLong(cpu) > 0);
			assertNull(JmxClient.getAttribute(ipport, "no.such:type=Bean", "Threads"));
		} finally {
			// Stops the child even when an assertion fails.
			jvm.destroy();
		}
	}
}
