package com.belrevex.fastaccess.common.hutil;

import static org.junit.Assert.*;

import com.belrevex.fastaccess.common.hutil.test.IntegrationTests;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(IntegrationTests.class)
public class ZookeeperInitTest {

	@After
	public void clear() {
		// Both properties are JVM-wide, so they are cleared after each test to keep other tests in
		// the same JVM from seeing them.
		System.clearProperty("java.rmi.server.hostname");
		System.clearProperty("com.sun.management.jmxremote.port");
	}

	@Test
	public void registersJmxAddressUnderApp() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		// Port 0 lets the system pick a free port, read back with getLocalPort; 10 is the limit of
		// client connections per host.
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		String address = "127.0.0.1:" + factory.getLocalPort();
		ZooKeeper zk = new ZooKeeper(address, 30000, event -> {
		});
		try {
			System.setProperty("java.rmi.server.hostname", "app-host");
			System.setProperty("com.sun.management.jmxremote.port", "9999");
			new ZookeeperInit("demo", "zookeeper://" + address);
			Stat first = zk.exists("/app_jmx/demo/app-host:9999", false);
			assertEquals("app-host:9999", new String(zk.getData("/app_jmx/demo/app-host:9999", false, null)));

			new ZookeeperInit("demo", "zookeeper://" + address);
			// czxid is the id of the transaction that created the node, so a larger value proves
			// the second ZookeeperInit deleted and created the node again rather than leaving it
			// in place.
			assertTrue(zk.exists("/app_jmx/demo/app-host:9999", false).getCzxid() > first.getCzxid());

			System.setProperty("java.rmi.server.hostname", "localhost");
			new ZookeeperInit("local", "zookeeper://" + address);
			assertNull(zk.exists("/app_jmx/local", false));
		} finally {
			zk.close();
			factory.shutdown();
		}
	}
}
