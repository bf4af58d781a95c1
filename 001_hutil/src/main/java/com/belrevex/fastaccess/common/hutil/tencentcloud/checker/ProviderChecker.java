/*
 * Health check that sends status over telnet to an ip and port, and passes after two consecutive
 * OK replies within five tries.
 */
package com.belrevex.fastaccess.common.hutil.tencentcloud.checker;

import com.google.common.base.Strings;
import com.belrevex.fastaccess.common.hutil.Telnet;
import com.belrevex.fastaccess.common.hutil.tencentcloud.QLog;

public class ProviderChecker extends AbstractChecker {

	protected int port;
	protected String ip;

	public ProviderChecker(String name, String ip, int port) {
		super(name);
		this.port = port;
		this.ip = ip;

	}

	@Override
	public boolean check() {
		int successTime = 0;
		String lastFailMsg = null;
		for (int i = 0; i < 5; i++) {
			String reply = Telnet.telnet(ip, port, "status");
			boolean success = false;
			String result = reply;
			// Only the first CRLF-separated line is compared, ignoring case; a null or empty reply
			// fails and is reported as it is.
			if (!Strings.isNullOrEmpty(reply)) {
				String[] split = reply.split("\r\n");
				result = split[0];
				success = "OK".equalsIgnoreCase(result);
			}
			if (success) {
				successTime++;
				if (successTime >= 2) {
					return true;
				}
			} else {
				lastFailMsg = name + "检查失败。返回值:" + result;
				// Resetting the streak means the two OK replies must be adjacent; e.g. OK, fail,
				// OK, OK passes on the fourth try.
				successTime = 0;
			}
		}
		QLog.info(lastFailMsg);
		return false;
	}

	/**
	 * Runs one check against an ip and port read from the ip and port system properties, with
	 * built-in defaults.
	 */
	public static void main(String[] args) {
		ProviderChecker providerChecker = new ProviderChecker("access_provider", System.getProperty("ip", "192.168.1.143"), Integer.getInteger("port", 20880));
		System.out.println(providerChecker.check());
	}

}
