/*
 * Static factories for the two checker kinds: HTTP checks built from host, port and path, and
 * telnet status checks on an ip and port.
 */
package com.belrevex.fastaccess.common.hutil.tencentcloud.checker;

public class Checkers {

	public static Checker createOpenApi(String name, String hostAndProt, String uri) {
		return new OpenApiChecker(name, hostAndProt, uri);
	}

	public static Checker createProvider(String name, String ip, int port) {
		return new ProviderChecker(name, ip, port);
	}

}
