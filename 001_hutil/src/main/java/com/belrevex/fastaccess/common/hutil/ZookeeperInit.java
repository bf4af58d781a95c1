/*
 * Registers this JVM's JMX endpoint in ZooKeeper under /app_jmx/<app>/<host:port>. The constructor
 * takes the ZooKeeper address after "//" and calls init. init connects, reads the JMX host and
 * port from system properties, and creates the parent and leaf nodes as persistent nodes. Because
 * the leaf is persistent, it is removed by a JVM shutdown hook that is registered before
 * connecting.
 */
package com.belrevex.fastaccess.common.hutil;

import com.google.common.base.Strings;
import com.belrevex.fastaccess.common.log.Log;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class ZookeeperInit {
	
	private static final int SESSION_TIMEOUT = 30000;
	
	private ZooKeeper zk;
	private String address;
	private String app;

	Watcher watcher = new Watcher() {
		public void process(WatchedEvent event) {
			log(event.toString());
		}
	};
	
	public ZookeeperInit(String app, String zookeeperIp) {
		String ip = zookeeperIp.split("\\//")[1];
		this.app = app;
		init(ip);
	}

	public void init(String zookeeperIp) {
		try {
			addShutdownHook();
			zk = new ZooKeeper(zookeeperIp, SESSION_TIMEOUT, watcher);

			String ip = System.getProperty("java.rmi.server.hostname");
			String port = System.getProperty("com.sun.management.jmxremote.port");
			// Without a JMX host, port or app name no node is created, and a loopback host is
			// skipped as well.
			if (Strings.isNullOrEmpty(ip) || Strings.isNullOrEmpty(port) || Strings.isNullOrEmpty(app)) {
				Log.error("监控URL错误，无法进行监控");
				return;
			}

			if ("127.0.0.1".equals(ip) || "localhost".equals(ip)) {
				return;
			}
			if (zk.exists("/app_jmx", true) == null) {
				zk.create("/app_jmx", "/app_jmx".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}

			if (zk.exists("/app_jmx/" + app, true) == null) {
				zk.create("/app_jmx/" + app, app.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}

			// The leaf name is host:port. A node of that name left from an earlier run is deleted
			// with version -1, which matches any version, before the new one is created.
			address = ip + ":" + port;
			
			//若要连接的节点已经存在，先删除再重新创建
			if(zk.exists("/app_jmx/" + app +"/" + address, true) != null){
				zk.delete("/app_jmx/" + app + "/" + address, -1);
			}
			
			zk.create("/app_jmx/" + app + "/" + address, address.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			
		}

		catch (Exception e) {
			// Connection and node failures are printed and swallowed, so the constructor does not
			// throw for them.
			e.printStackTrace();
		}
	}
	
	
	private void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					// address is set only once registration reached the leaf node, so the hook
					// deletes only a node this instance went on to create; the session is closed
					// either way.
					if (zk != null && address != null) {
						try {
							zk.delete("/app_jmx/" + app + "/" + address, -1);
						} catch (InterruptedException e) {
							log("zk.delete failed");
							e.printStackTrace();
						} catch (KeeperException e) {
							log("zk.delete failed");
							e.printStackTrace();
						}
					}
				} finally {
					try {
						if (zk != null) {
							zk.close();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void log(String s){
		System.out.println(HDateUtil.formatCurrentDate("yyyy-MM-dd HH:mm:ss:SSS") + "   " + s);
	}
}
