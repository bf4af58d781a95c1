/*
 * Calls a cloud load balancer HTTP API to list, unbind and bind backend instances and to poll
 * async task results. Each public method fills a TreeMap of action-specific parameters and hands
 * it to call. call adds the common parameters, signs the query with HMAC-SHA1, URL-encodes the
 * values and issues a GET through HttpService. A response whose code field is not 0 becomes an
 * HException, so callers only receive JSON with code 0.
 */
package com.belrevex.fastaccess.common.hutil.tencentcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belrevex.fastaccess.common.hutil.CodecUtil;
import com.belrevex.fastaccess.common.hutil.HttpService;
import com.belrevex.fastaccess.common.hutil.tencentcloud.returncode.QCloudReturnCode;
import com.belrevex.fastaccess.common.hutil.tencentcloud.vo.QCloudInstance;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * 腾讯云负载均衡API（v2，GET请求），endpoint如 https://lb.api.qcloud.com/v2/index.php
 */
public class QCloudApi {

	private String secretId;
	private String secretKey;
	private String region;
	private String endpoint;
	// 签名原文中的 host + path
	private String hostAndPath;
	private HttpService httpService = new HttpService();
	private Random random = new Random();

	public QCloudApi(String secretId, String secretKey, String region, String endpoint) {
		this.secretId = secretId;
		this.secretKey = secretKey;
		this.region = region;
		this.endpoint = endpoint;
		try {
			URL url = new URL(endpoint);
			// The authority keeps any port and the query of endpoint is dropped, so the signed
			// text contains only host, optional port and path.
			this.hostAndPath = url.getAuthority() + url.getPath();
		} catch (MalformedURLException e) {
			throw new HException(e);
		}
	}

	/**
	 * 查询负载均衡下的服务器
	 */
	public List<QCloudInstance> describeLoadBalancerBackends(String lbId) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("loadBalancerId", lbId);
		JSONObject result = call("DescribeLoadBalancerBackends", params);
		return JSON.parseArray(result.getString("backendSet"), QCloudInstance.class);
	}

	/**
	 * 从负载均衡解绑服务器，返回任务的requestId
	 */
	public String deregisterInstancesFromLoadBalancer(String lbId, String[] unInstanceIds) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("loadBalancerId", lbId);
		for (int i = 0; i < unInstanceIds.length; i++) {
			// Backend keys are numbered from 1, so two ids become backends.1.instanceId and
			// backends.2.instanceId.
			params.put("backends." + (i + 1) + ".instanceId", unInstanceIds[i]);
		}
		return call("DeregisterInstancesFromLoadBalancer", params).getString("requestId");
	}

	/**
	 * 把服务器按各自的权重绑定到负载均衡，返回任务的requestId
	 */
	public String registerInstancesWithLoadBalancer(String lbId, List<QCloudInstance> instances) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("loadBalancerId", lbId);
		for (int i = 0; i < instances.size(); i++) {
			params.put("backends." + (i + 1) + ".instanceId", instances.get(i).getUnInstanceId());
			// Each instance's weight is sent under the same index as its id.
			params.put("backends." + (i + 1) + ".weight", String.valueOf(instances.get(i).getWeight()));
		}
		return call("RegisterInstancesWithLoadBalancer", params).getString("requestId");
	}

	/**
	 * 异步任务是否已成功完成（data.status为0）
	 */
	public boolean describeLoadBalancersTaskResult(String requestId) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("requestId", requestId);
		JSONObject data = call("DescribeLoadBalancersTaskResult", params).getJSONObject("data");
		// A missing data object or status counts as not finished; Integer.valueOf(0).equals avoids
		// unboxing a null status.
		return data != null && Integer.valueOf(0).equals(data.getInteger("status"));
	}

	private JSONObject call(String action, Map<String, String> params) {
		// These common parameters are added to the caller's map itself, so the passed map is
		// changed by the call.
		params.put("Action", action);
		params.put("Region", region);
		// Seconds since the epoch, taken from the system clock.
		params.put("Timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		params.put("Nonce", String.valueOf(random.nextInt(Integer.MAX_VALUE)));
		params.put("SecretId", secretId);
		// The signed text is GET, host and path, then ? and the parameters with raw, unencoded
		// values. They appear in the map's iteration order, which is key order for the TreeMaps
		// every caller passes. Signature is added only after signing, so it is not part of its own
		// input.
		String source = "GET" + hostAndPath + "?" + QUtil.toQueryString(params);
		params.put("Signature", CodecUtil.hmacSha1Base64(source, secretKey));

		Map<String, String> encoded = new TreeMap<String, String>();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Values are URL-encoded only after signing, because HttpService joins parameters
				// without encoding them.
				encoded.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new HException(e);
		}
		JSONObject result = JSON.parseObject(httpService.doGet(endpoint, encoded, null));
		Integer code = result.getInteger("code");
		// A missing code fails like any nonzero code, and both code and message are copied into
		// the exception.
		if (code == null || code != 0) {
			throw HException.HExceptionBuilder.newBuilder(QCloudReturnCode.tencent_cloud_error)
					.addAttribute("code", result.getString("code")).addAttribute("message", result.getString("message"))
					.build();
		}
		return result;
	}
}
