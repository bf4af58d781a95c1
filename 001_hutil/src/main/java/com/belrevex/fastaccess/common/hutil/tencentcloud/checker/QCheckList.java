/*
 * Runs a list of health checks and passes only if each one passes. Every checker runs even after
 * one fails, and all outcomes are logged together as one line of name:result entries. A checker
 * that throws counts as failed and its stack trace is logged. An empty list passes.
 */
package com.belrevex.fastaccess.common.hutil.tencentcloud.checker;

import com.belrevex.fastaccess.common.hutil.tencentcloud.QLog;

import java.util.ArrayList;
import java.util.List;

public class QCheckList {

	private List<Checker> list = new ArrayList<Checker>();

	public QCheckList() {
	}

	/**
	 * Uses the given list itself, so add appends to the caller's list.
	 */
	public QCheckList(List<Checker> list) {
		this.list = list;
	}

	public void add(Checker checker) {
		list.add(checker);
	}

	/**
	 * Results are collected first and judged only after the summary is logged, so one failure does
	 * not cut the run short.
	 */
	public boolean check() {
		List<Boolean> results = new ArrayList<Boolean>();
		List<String> msgs = new ArrayList<String>();
		for (Checker checker : list) {
			try {
				boolean check = checker.check();
				results.add(check);
				addMsg(msgs, checker.name(), check);
			} catch (Exception e) {
				results.add(false);
				addMsg(msgs, checker.name(), false);
				QLog.info(checker.name() + "执行出现异常", e);
			}
		}
		QLog.info(msgs.toString());
		for (Boolean result : results) {
			if (!result) {
				return false;
			}
		}
		return true;
	}

	private void addMsg(List<String> msgs, String name, boolean check) {
		msgs.add(name + ":" + (check ? "成功" : "失败"));
	}

	/**
	 * Builds a sample check list of HTTP endpoints on the openApiHost property and telnet
	 * providers on the providerIp property with fixed ports, then prints the overall result.
	 */
	public static void main(String[] args) {
		String openApiHost = System.getProperty("openApiHost", "192.168.1.187");
		String providerIp = System.getProperty("providerIp", "192.168.1.143");
		QCheckList qCheckList = new QCheckList();
		qCheckList.add(Checkers.createOpenApi("access_open_api", openApiHost, "/access_open_api/test/ok.hl"));
		qCheckList.add(Checkers.createOpenApi("charge_open_api", openApiHost, "/charge_open_api/test/ok.hl"));
		qCheckList
				.add(Checkers.createOpenApi("message_service", openApiHost, "/message_service/test/ok222.hl"));
		qCheckList.add(Checkers.createOpenApi("access_web", openApiHost, "/access_web/test/ok.jspx"));
		qCheckList.add(Checkers.createProvider("access_provider", providerIp, 20880));
		qCheckList.add(Checkers.createProvider("user_provider", providerIp, 20890));
		qCheckList.add(Checkers.createProvider("log_provider", providerIp, 20900));
		qCheckList.add(Checkers.createProvider("query_provider", providerIp, 20910));
		boolean check = qCheckList.check();
		System.out.println("检查:" + check);
	}

}
