package com.belrevex.fastaccess.common.hutil.tencentcloud.checker;

public class OpenApiChecker extends AbstractChecker {

	private HttpServerChecker httpServerChecker;

	public OpenApiChecker(String name, String hostAndPort, String uri) {
		// The inner checker gets the same name, so its failure log shows it.
		httpServerChecker = new HttpServerChecker(name, "http://" + hostAndPort + uri);
		this.name = name;
	}

	@Override
	public boolean check() {
		return httpServerChecker.check();
	}
}
