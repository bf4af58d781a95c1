/*
 * Finds and caches the first non-loopback IPv4 address of this host, in the order the JDK lists
 * interfaces and their addresses.
 */
package com.belrevex.fastaccess.common.hutil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class HIPUtil {

	private static volatile String ip;

	/**
	 * 本机非回环的IPv4地址，查到后缓存；useCache为false时重新查找
	 */
	public static String getCache(boolean useCache) {
		if (!useCache || ip == null) {
			// When no address qualifies, getLocalIp returns null and null is stored, so each later
			// cached call searches again.
			ip = getLocalIp();
		}
		return ip;
	}

	private static String getLocalIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return null;
	}
}
