/*
 * Measures how long a client request took to arrive, using a clientTime header that holds epoch
 * milliseconds. When that time exceeds one second, it logs the request's product, channel, ip and
 * uid as JSON. Errors are logged and never thrown to the caller.
 */
package com.belrevex.fastaccess.common.hutil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.belrevex.fastaccess.common.log.Log;

import javax.servlet.http.HttpServletRequest;

/**
 * 客户端请求时间日志
 * 
 */
public class HSdkRequestLogUtil {
	public static void printRequestTimeLog(HttpServletRequest request,
			String mathedName) {
		try {
			String clientTime = request.getHeader("clientTime");

			String productId = request.getHeader("productId");
			String channelId = request.getHeader("channelId");
			String ip = HttpServletRequestUtil.getIp(request);
			String uid = getUid(request);
			// Requests without a clientTime header are ignored.
			if (Strings.isNullOrEmpty(clientTime)) {
				return;
			}
			JSONObject jObject = new JSONObject();
			jObject.put("mathedName", mathedName);
			jObject.put("productId", productId);
			jObject.put("channelId", channelId);
			jObject.put("ip", ip);
			jObject.put("uid", uid);
			// For example, clientTime 1000 ms before the server's clock gives spent 1000, which is
			// not logged, while 1001 is. Any skew between the client and server clocks shifts the
			// value.
			Long spent = System.currentTimeMillis() - Long.parseLong(clientTime);
			jObject.put("httpRequestUseTime", spent);
			if (spent > 1000) {
				Log.info("over 1000 mill request:" + jObject.toJSONString(),
						"BELREVEX");
			}
		} catch (Exception e) {
			// Also catches a clientTime that is not a number.
			Log.error("mathedName=" + mathedName + "_printRequestTimeLogError",
					e);
		}
	}

	private static String getUid(HttpServletRequest request) {
		// A uid request attribute set earlier in handling takes precedence over a uid request
		// parameter.
		String uid = (String) request.getAttribute("uid");
		if (uid != null) {
			return uid;
		} else {
			return request.getParameter("uid");
		}
	}

}
