/*
 * Health check that fetches a URL and passes once two consecutive responses count as success,
 * logging the last failing response otherwise.
 */
package com.belrevex.fastaccess.common.hutil.tencentcloud.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belrevex.fastaccess.common.hutil.HttpService;
import com.belrevex.fastaccess.common.hutil.tencentcloud.QLog;

public class HttpServerChecker extends AbstractChecker {

	protected String url;
	private HttpService httpService = new HttpService(3000, 3000, 1);

	public HttpServerChecker(String name, String url) {
		super(name);
		this.url = url;
	}

	@Override
	public boolean check() {
		// Up to five GETs; a failure resets the streak, so success, failure, success, success
		// passes on the fourth request, while alternating results never pass.
		int successTime = 0;
		String lastErrorMsg = null;
		for (int i = 0; i < 5; i++) {
			String response = httpService.doGet(url);
			boolean success = checkResponse(response);
			if (success) {
				successTime++;
				if (successTime >= 2) {
					return true;
				}
			} else {
				lastErrorMsg = response;
				successTime = 0;
			}
		}
		QLog.info(name + ",检查失败," + lastErrorMsg);
		return false;
	}

	/**
	 * Accepts the literal body ok, or a JSON object whose code is SUCCESS; any body that fails to
	 * parse or read counts as failure.
	 */
	private boolean checkResponse(String response) {
		if ("ok".equals(response)) {
			return true;
		} else {
			try {
				JSONObject json = JSON.parseObject(response);
				if ("SUCCESS".equals(json.getString("code"))) {
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

}
