package com.belrevex.fastaccess.common.hutil.tencentcloud;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.belrevex.fastaccess.common.hutil.tencentcloud.returncode.QCloudReturnCode;
import com.belrevex.fastaccess.common.hutil.tencentcloud.vo.QCloudInstance;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;
import com.belrevex.fastaccess.common.hutil.test.IntegrationTests;
import com.belrevex.fastaccess.common.stubs.QCloudLbStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(IntegrationTests.class)
public class QCloudRollingUpdateTest {
	private static final String BACKENDS = "[{\"unInstanceId\":\"ins-1\",\"weight\":10},{\"unInstanceId\":\"ins-2\",\"weight\":10},"
			+ "{\"unInstanceId\":\"ins-3\",\"weight\":20},{\"unInstanceId\":\"ins-4\",\"weight\":20}]";
	private HttpServer lb;
	private String endpoint;
	private QCloudApi api;
	private final List<String> deployed = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void start() throws Exception {
		File file = File.createTempFile("backends", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), BACKENDS.getBytes());
		lb = QCloudLbStub.start(0, "key", file.getAbsolutePath());
		endpoint = "http://127.0.0.1:" + lb.getAddress().getPort() + "/v2/index.php";
		api = new QCloudApi("id", "key", "gz", endpoint);
	}

	@After
	public void stop() {
		lb.stop(0);
	}

	private String deployList(String... ids) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < ids.length; i++) {
			sb.append(i == 0 ? "" : ",").append("{\"unInstanceId\":\"").append(ids[i]).append("\",\"group\":")
					.append(i < 2 ? 1 : 2).append(",\"weight\":").append(30 + i).append("}");
		}
		return sb.append("]").toString();
	}

	private List<String> ids() {
		List<String> ids = new ArrayList<String>();
		for (QCloudInstance instance : api.describeLoadBalancerBackends("lb-1")) {
			ids.add(instance.getUnInstanceId() + ":" + instance.getWeight());
		}
		Collections.sort(ids);
		return ids;
	}

	private Deployment deployment(final boolean answer) {
		return instance -> {
			// the instance is out of the balancer while it is deployed
			assertFalse(ids().toString().contains(instance.getUnInstanceId()));
			deployed.add(instance.getUnInstanceId());
			return answer;
		};
	}

	@Test
	public void groupsAreDeployedInTurnAndRegisteredAgain() {
		new QCloudRollingUpdate(api, "lb-1", deployList("ins-1", "ins-2", "ins-3", "ins-4")).rollingUpdate(deployment(true));
		assertEquals(4, deployed.size());
		assertEquals(new java.util.HashSet<String>(deployed.subList(0, 2)), new java.util.HashSet<String>(List.of("ins-1", "ins-2")));
		assertEquals(List.of("ins-1:30", "ins-2:31", "ins-3:32", "ins-4:33"), ids());
	}

	@Test
	public void failedDeployStopsWithGroupOutOfBalancer() {
		List<QCloudInstance> list = JSON.parseArray(deployList("ins-1", "ins-2", "ins-3", "ins-4"), QCloudInstance.class);
		new QCloudRollingUpdate(api, "lb-1", list).rollingUpdate(deployment(false));
		assertEquals(2, deployed.size());
		assertEquals(List.of("ins-3:20", "ins-4:20"), ids());
	}

	@Test
	public void backendMissingFromDeployListRefusesRun() {
		try {
			new QCloudRollingUpdate(api, "lb-1", deployList("ins-1", "ins-2", "ins-3", "ins-9")).rollingUpdate(deployment(true));
			fail();
		} catch (HException e) {
			assertEquals(QCloudReturnCode.tencent_cloud_error.getCode(), e.getCode());
			assertEquals("-501", e.getAttribute("code"));
		}
		assertTrue(deployed.isEmpty());
		assertEquals(List.of("ins-1:10", "ins-2:10", "ins-3:20", "ins-4:20"), ids());
	}

	@Test
	public void wrongKeyEndsInCloudError() {
		try {
			new QCloudRollingUpdate(new QCloudApi("id", "wrong", "gz", endpoint), "lb-1",
					deployList("ins-1", "ins-2", "ins-3", "ins-4")).rollingUpdate(deployment(true));
			fail();
		} catch (HException e) {
			assertEquals(QCloudReturnCode.tencent_cloud_error.getCode(), e.getCode());
			assertEquals("code:4100,message:signature does not match", e.getMessage());
		}
	}
}
