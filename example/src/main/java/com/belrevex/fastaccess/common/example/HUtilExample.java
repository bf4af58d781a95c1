package com.belrevex.fastaccess.common.example;

import com.belrevex.fastaccess.common.hutil.HttpServiceV4;
import com.belrevex.fastaccess.common.hutil.tencentcloud.QCloudApi;
import com.belrevex.fastaccess.common.hutil.tencentcloud.QCloudRollingUpdate;
import com.belrevex.fastaccess.common.hutil.tencentcloud.checker.Checkers;
import com.belrevex.fastaccess.common.hutil.tencentcloud.checker.QCheckList;
import com.belrevex.fastaccess.common.hutil.tencentcloud.vo.QCloudInstance;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;
import com.belrevex.fastaccess.common.returnvalue.exception.enums.HExceptionEnum;
import com.belrevex.fastaccess.common.stubs.ForwardServiceStub;
import com.belrevex.fastaccess.common.stubs.QCloudLbStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Uses the library as a service would, against a page answering "ok" and the two stand-ins of
 * stubs/, all on free loopback ports.
 */
public class HUtilExample {
	/**
	 * BACKENDS seeds the balancer with ins-1 to ins-4, each at weight 10; DEPLOY_LIST names the
	 * same four instances and puts them in two groups of two.
	 */
	private static final String BACKENDS = "[{\"unInstanceId\":\"ins-1\",\"weight\":10},{\"unInstanceId\":\"ins-2\",\"weight\":10},"
			+ "{\"unInstanceId\":\"ins-3\",\"weight\":10},{\"unInstanceId\":\"ins-4\",\"weight\":10}]";
	private static final String DEPLOY_LIST = "[{\"unInstanceId\":\"ins-1\",\"group\":1,\"weight\":10},{\"unInstanceId\":\"ins-2\",\"group\":1,\"weight\":10},"
			+ "{\"unInstanceId\":\"ins-3\",\"group\":2,\"weight\":10},{\"unInstanceId\":\"ins-4\",\"group\":2,\"weight\":10}]";

	public static void main(String[] args) throws Exception {
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/ok", exchange -> {
			// The content length of 2 matches the two bytes of "ok".
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		page.start();
		String host = "127.0.0.1:" + page.getAddress().getPort();
		HttpServer forward = ForwardServiceStub.start(0);
		File backends = File.createTempFile("backends", ".json");
		Files.write(backends.toPath(), BACKENDS.getBytes());
		HttpServer lb = QCloudLbStub.start(0, "example-key", backends.getAbsolutePath());
		try {
			HttpServiceV4 http = new HttpServiceV4("http://127.0.0.1:" + forward.getAddress().getPort() + "/forward", 3000, 1000, 0);
			System.out.println("page through the forwarding service: " + http.doGet("http://" + host + "/ok", null, null));

			QCloudApi api = new QCloudApi("example-id", "example-key", "gz",
					"http://127.0.0.1:" + lb.getAddress().getPort() + "/v2/index.php");
			// The lambda is called for each deployed instance, and its boolean, the result of the
			// page check, is what rollingUpdate receives.
			new QCloudRollingUpdate(api, "lb-example", DEPLOY_LIST).rollingUpdate(instance -> {
				QCheckList checks = new QCheckList();
				checks.add(Checkers.createOpenApi(instance.getUnInstanceId(), host, "/ok"));
				boolean healthy = checks.check();
				System.out.println("deployed " + instance.getUnInstanceId() + ", page check: " + healthy);
				return healthy;
			});
			StringBuilder after = new StringBuilder();
			for (QCloudInstance instance : api.describeLoadBalancerBackends("lb-example")) {
				after.append(instance.getUnInstanceId()).append(" ");
			}
			System.out.println("backends after the rolling update: " + after);

			HException e = HException.HExceptionBuilder.newBuilder(HExceptionEnum.PARAMETER_CANNOT_BE_EMPTY)
					.addAttribute("name", "userId").build();
			System.out.println(e.getCode() + ": " + e.getMessage());
		} finally {
			page.stop(0);
			forward.stop(0);
			lb.stop(0);
			backends.delete();
		}
	}
}
