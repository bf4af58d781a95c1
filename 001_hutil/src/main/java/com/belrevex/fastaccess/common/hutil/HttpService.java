/*
 * Sends GET and POST requests over HttpURLConnection and returns the response body as UTF-8 text.
 * Every request method ends in execute, which calls request up to retry+1 times and turns the last
 * failure into an HException. Parameter maps become a query string through QUtil.toQueryString.
 * For GET it is appended to the URL, and for form POSTs it is written as the body. The doHttps
 * variants only delegate, so the URL scheme alone decides whether TLS is used.
 */
package com.belrevex.fastaccess.common.hutil;

import com.belrevex.fastaccess.common.hutil.returncode.HUtilReturnCode;
import com.belrevex.fastaccess.common.hutil.tencentcloud.QUtil;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 基于HttpURLConnection的http请求。参数按key=value&拼接，不做编码；https使用JVM默认的证书信任。
 * 请求失败（连接、超时、非2xx）时再重试retry次，仍失败则抛出HUtilReturnCode.HTTP_EXCEPTION
 */
public class HttpService {
	private int readTimeout = 5000;
	private int connectTimeout = 5000;
	/**
	 * Number of extra attempts after the first; 0 means a single try.
	 */
	private int retry = 0;

	public HttpService() {
	}

	/**
	 * @param readTimeout 读超时，毫秒
	 * @param connectTimeout 连接超时，毫秒
	 * @param retry 失败后重试次数
	 */
	public HttpService(Integer readTimeout, Integer connectTimeout, Integer retry) {
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
		this.retry = retry;
	}

	public String doGet(String url) {
		return doGet(url, null, null);
	}

	public String doGet(String url, Map<String, String> params, Map<String, String> headers) {
		String query = QUtil.toQueryString(params);
		// Appends with & when the URL already has a query, so a URL ending in ?q=1 with a=1
		// becomes ?q=1&a=1.
		if (!query.isEmpty()) {
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		return execute("GET", url, null, headers);
	}

	public String doHttpsGet(String url, Map<String, String> params, Map<String, String> headers) {
		return doGet(url, params, headers);
	}

	public String doPost(String url, Map<String, String> params) {
		return doPost(url, params, null);
	}

	public String doPost(String url, Map<String, String> params, Map<String, String> headers) {
		Map<String, String> formHeaders = new HashMap<String, String>();
		// Set before the caller's headers are copied in, so a caller-supplied Content-Type
		// replaces this default.
		formHeaders.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		if (headers != null) {
			formHeaders.putAll(headers);
		}
		return execute("POST", url, QUtil.toQueryString(params), formHeaders);
	}

	public String doPost(String url, String body, Map<String, String> headers) {
		// A null body is sent as empty text, so request still opens the output stream and writes
		// zero bytes.
		return execute("POST", url, body == null ? "" : body, headers);
	}

	public String doHttpsPost(String url, Map<String, String> params) {
		return doPost(url, params);
	}

	public String doHttpsPost(String url, Map<String, String> params, Map<String, String> headers) {
		return doPost(url, params, headers);
	}

	public String doHttpsPost(String url, String body, Map<String, String> headers) {
		return doPost(url, body, headers);
	}

	private String execute(String method, String url, String body, Map<String, String> headers) {
		Exception last = null;
		// Attempts follow one another with no pause; with retry 2 a failing URL is requested three
		// times.
		for (int i = 0; i <= retry; i++) {
			try {
				return request(method, url, body, headers);
			} catch (Exception e) {
				last = e;
			}
		}
		// The url and message attributes feed the #{url} and #{message} placeholders of
		// HTTP_EXCEPTION's description.
		throw HException.HExceptionBuilder.newBuilder(HUtilReturnCode.HTTP_EXCEPTION).addAttribute("url", url)
				.addAttribute("message", last.toString()).build();
	}

	private String request(String method, String url, String body, Map<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestMethod(method);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (body != null) {
				// setDoOutput must come before getOutputStream; a null body skips this block, so a
				// GET sends no body.
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = conn.getResponseCode();
			// A non-2xx status is raised as an IOException, so execute counts it as a failed
			// attempt and retries. The status text then appears in the final message.
			if (status < 200 || status >= 300) {
				throw new IOException("http status " + status);
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			// Runs on success, on an error status and on exceptions alike.
			conn.disconnect();
		}
	}
}
