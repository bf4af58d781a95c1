/*
 * Sends each request through a forwarding endpoint by POSTing a URL-encoded description of the
 * real request to forwardUrl. That description carries the target url, params or body, headers,
 * and the http and get flags. The class falls back to calling the target directly in two cases.
 * The first is when forwarding throws an HException that HUtilReturnCode classes as an HTTP error.
 * The second is when the forwarder's JSON reply carries such a code. A reply with code SUCCESS is
 * unwrapped to its value field, and any other reply, including non-JSON text, is returned as it
 * came.
 */
package com.belrevex.fastaccess.common.hutil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belrevex.fastaccess.common.hutil.returncode.HUtilReturnCode;
import com.belrevex.fastaccess.common.log.Log;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpServiceV4 {
	/**
	 * Serves both the forwarded call and every direct fallback.
	 */
	private HttpService httpService;

	private String forwardUrl;

	public HttpServiceV4(String forwardUrl, Integer readTimeout,
			Integer connectTimeout, Integer retry) {
		// Timeouts and retry count are passed to HttpService as given.
		httpService = new HttpService(readTimeout, connectTimeout,
				retry);
		this.forwardUrl = forwardUrl;
	}

	public String doPost(String url, Map<String, String> params,
			Map<String, String> headers) {
		String result = null;
		try {
			// The forwarder is always reached by a plain POST, whatever method the target uses.
			result = httpService.doPost(forwardUrl,
					createParams(false, true, url, params, headers));
		} catch (HException e) {
			// Other HException kinds propagate unchanged.
			if (HUtilReturnCode.isHttpException(e)) {
				Log.info("http_forward failed,local start to work,url:" + url);
				return httpService.doPost(url, params, headers);
			} else {
				throw e;
			}
		}
		// The flags false, true tell handleResult to fall back with an HTTP form POST.
		return handleResult(false, true, url, params, headers, result);
	}

	public String doPost(String url, String body, Map<String, String> headers) {
		String result = null;
		try {
			result = httpService.doPost(forwardUrl,
					createParams(false, true, url, body, headers));
		} catch (HException e) {
			if (HUtilReturnCode.isHttpException(e)) {
				Log.info("http_forward failed,local start to work,url:" + url);
				return httpService.doPost(url, body, headers);
			} else {
				throw e;
			}
		}
		return handleResult(false, true, url, body, headers, result);
	}

	public String doHttpsPost(String url, String body,
			Map<String, String> headers) {
		String result = null;
		try {
			// Unlike the other methods, this one reaches the forwarder with doHttpsPost.
			result = httpService.doHttpsPost(forwardUrl,
					createParams(false, false, url, body, headers));
		} catch (HException e) {
			if (HUtilReturnCode.isHttpException(e)) {
				Log.info("http_forward failed,local start to work,url:" + url);
				return httpService.doHttpsPost(url, body, headers);
			} else {
				throw e;
			}
		}
		return handleResult(false, false, url, body, headers, result);
	}

	/**
	 * The get and http flags pick the fallback call. A Map in params means form fields, and any
	 * other value is sent as a string body.
	 */
	@SuppressWarnings("unchecked")
	private String handleResult(Boolean get, Boolean http, String url,
			Object params, Map<String, String> headers, String result) {
		JSONObject jsonObject = null;
		try {
			// A reply that is not JSON is returned as the raw text.
			jsonObject = JSON.parseObject(result);
		} catch (Exception e) {
			return result;
		}
		if (jsonObject == null) {
			return result;
		}
		String code = jsonObject.getString("code");
		if (HUtilReturnCode.isHttpException(code)) {
			Log.info("http_forward failed,local2 start to work,url:" + url);
			// For example, doHttpsGet passes get true and http false, so the direct fallback is
			// doHttpsGet.
			if (get && http) {
				return httpService.doGet(url, (Map<String, String>) params,
						headers);
			} else if (get && !http) {
				return httpService.doHttpsGet(url,
						(Map<String, String>) params, headers);
			} else if (!get && http) {
				if (params instanceof Map) {
					return httpService.doPost(url,
							(Map<String, String>) params, headers);
				} else {
					return httpService.doPost(url, (String) params, headers);
				}
			} else if (!get && !http) {
				if (params instanceof Map) {
					return httpService.doHttpsPost(url,
							(Map<String, String>) params, headers);
				} else {
					return httpService.doHttpsPost(url, (String) params,
							headers);
				}
			}
		}
		// Only code SUCCESS unwraps the value field; any other code returns the whole reply.
		if ("SUCCESS".equals(code)) {
			return jsonObject.getString("value");
		}
		return result;
	}

	private Map<String, String> createParams(Boolean get, Boolean http,
			String url, Object params, Map<String, String> headers) {
		// Null flags default to true, meaning a GET over plain HTTP.
		if (get == null) {
			get = true;
		}
		if (http == null) {
			http = true;
		}
		// Null params become an empty map, so "body" is sent as "false" and "params" as "{}".
		if (params == null) {
			params = new HashMap<String, String>();
		}
		if (headers == null) {
			headers = new HashMap<String, String>();
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("url", url);
		// A Map is sent as JSON with body "false", and a String is sent as is with body "true".
		if (params instanceof Map) {
			map.put("params", JSON.toJSONString(params));
			map.put("body", "false");
		} else {
			map.put("params", (String) params);
			map.put("body", "true");
		}
		map.put("headers", JSON.toJSONString(headers));
		map.put("http", http + "");
		map.put("get", get + "");
		// The flags go as the strings "true" or "false", and every value is URL-encoded as UTF-8,
		// so "a b" becomes "a+b".
		return urlEncode(map);
	}

	private Map<String, String> urlEncode(Map<String, String> map) {
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			try {
				result.put(entry.getKey(),
						URLEncoder.encode(entry.getValue(), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is supported on every Java platform, so this branch does not drop entries
				// in practice.
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 以Get方法请求，form表单方式的请求参数
	 * url 请求URL
	 * params 请求参数
	 * headers 请求头
	 * 返回请求成功后返回的信息
	 */
	public String doGet(String url, Map<String, String> params,
			Map<String, String> headers) {
		String result = null;
		try {
			 // The GET is still delivered to the forwarder by POST; the get flag of true in the
			 // payload carries the real method.
			 result =  httpService.doPost(forwardUrl,
					createParams(true, true, url, params, headers));
		} catch (HException e) {
			if (HUtilReturnCode.isHttpException(e)) {
				Log.info("http_forward failed,local start to work,url:" + url);
				return httpService.doGet(url, params, headers);
			} else {
				throw e;
			}
		}
		return handleResult(true, true, url, params, headers, result);
	}

	/**
	 * 以Https方式的Post方法请求
	 * url 请求URL
	 * params 请求参数
	 * headers 请求头
	 * 返回请求成功后返回的信息
	 */
	public String doHttpsPost(String url, Map<String, String> params,
			Map<String, String> headers) {
		String result = null;
		try {
			 // The forwarder is reached by plain doPost, while the direct fallback uses HTTPS.
			 result =  httpService.doPost(forwardUrl,
					createParams(false, false, url, params, headers));
		} catch (HException e) {
			if (HUtilReturnCode.isHttpException(e)) {
				Log.info("http_forward failed,local start to work,url:" + url);
				return httpService.doHttpsPost(url, params, headers);
			} else {
				throw e;
			}
		}
		return handleResult(false, false, url, params, headers, result);
	}

	/**
	 * 以Https方式的Get方法请求
	 * @param url           请求URL
	 * @param params        请求参数
	 * @param headers       请求头
	 * @return 请求成功后返回的信息
	 */
	public String doHttpsGet(String url, Map<String, String> params,
			Map<String, String> headers) {
		String result = null;
		try {
			 result =  httpService.doPost(forwardUrl,
					createParams(true, false, url, params, headers));
		} catch (HException e) {
			if (HUtilReturnCode.isHttpException(e)) {
				Log.info("http_forward failed,local start to work,url:" + url);
				return httpService.doHttpsGet(url, params, headers);
			} else {
				throw e;
			}
		}
		return handleResult(true, false, url, params, headers, result);
	}

	public static void main(String[] args) {
		new HttpService();
		
		// The forwardUrl and url system properties override the defaults. The client uses read
		// timeout 4000, connect timeout 1000 and retry 0.
		HttpServiceV4 httpServiceV4 = new HttpServiceV4(System.getProperty("forwardUrl", "http://203.0.113.10:3000/http_forward_service/forward.hl"), 4000, 1000, 0);
		System.out.println(httpServiceV4.doGet(System.getProperty("url", "http://access.example:81/access_open_api/test/ok1.hl?s=sss"), null, null));
	}
}
