/*
 * Performs a rolling deployment of the instances behind one load balancer, one group at a time.
 * rollingUpdate first checks that the balancer's backends match the deploy list exactly. It then
 * copies group and weight onto the balancer's own instance objects and keeps those as
 * deployIntances. For each group from 1 to groupNum it deregisters the group's instances, runs
 * Deployment.deploy on them in parallel, and registers them again, polling each balancer task
 * until it reports done. Any failure stops the run, so later groups are never touched.
 */
package com.belrevex.fastaccess.common.hutil.tencentcloud;

import com.alibaba.fastjson.JSON;
import com.belrevex.fastaccess.common.hutil.tencentcloud.returncode.QCloudReturnCode;
import com.belrevex.fastaccess.common.hutil.tencentcloud.vo.QCloudInstance;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QCloudRollingUpdate {

	private QCloudApi tencentCloudApi;

	/**
	 * Instances to deploy, each tagged with a group number; once checkInstances runs, this holds
	 * the balancer's list carrying the same groups and weights.
	 */
	private List<QCloudInstance> deployIntances;
	// 负载均衡器ID
	private String lbId;
	// 分组个数
	private Integer groupNum;

	/**
	 * Extra polls of a balancer task after the first, one second apart, so a task gets about 31
	 * seconds to finish.
	 */
	private static final int max_request_num = 30;
	/**
	 * Retries of a deregister or register call that throws, three seconds apart.
	 */
	private static final int max_retry_times = 30;

	public QCloudRollingUpdate(QCloudApi tencentCloudApi, String lbId, List<QCloudInstance> deployIntances) {
		super();
		this.tencentCloudApi = tencentCloudApi;
		this.lbId = lbId;
		this.deployIntances = deployIntances;
		this.groupNum = parseDeployIntances();
	}

	/**
	 * Counts distinct non-null group numbers; e.g. groups 1, 2, 2, null give 2. rollingUpdate
	 * walks groups 1 to this count, so groups are expected to be numbered consecutively from 1.
	 */
	private Integer parseDeployIntances() {
		Set<Integer> groups = new HashSet<Integer>();
		for (QCloudInstance tInstance : deployIntances) {
			if (tInstance.getGroup() != null) {
				groups.add(tInstance.getGroup());
			}
		}
		return groups.size();
	}

	public QCloudRollingUpdate(QCloudApi tencentCloudApi, String lbId, String deployIntancesJson) {
		super();
		this.tencentCloudApi = tencentCloudApi;
		this.lbId = lbId;
		// When parsing yields null, groupNum is left unset.
		this.deployIntances = JSON.parseArray(deployIntancesJson, QCloudInstance.class);
		if (this.deployIntances != null) {
			this.groupNum = parseDeployIntances();
		}
	}

	public void rollingUpdate(final Deployment deployment) {
		System.out.println("-----------------------开始部署------------------------");
		QLog.info("检查均很负载配置");
		// 查询均衡负载是否包含待部署的实例.
		List<QCloudInstance> intances = tencentCloudApi.describeLoadBalancerBackends(lbId);
		// Must run before the group loop, because it swaps deployIntances for the balancer's
		// instance objects that the later register and deregister calls use.
		checkInstances(intances);

		QLog.info("检查均很负载配置完毕");
		for (int i = 1; i <= groupNum; i++) {
			Boolean success = false;
			// Returning from the finally block also discards any exception thrown by
			// closeAndDeploy, so a group that throws ends the run the same way as one that returns
			// false.
			try {
				success = closeAndDeploy(i, deployment);
			} finally {
				if (!success) {
					QLog.info(",group:" + i + ",部署失败。停止部署，请修复后，手动恢复均衡负载。");
					return;
				} else {
					// 部署成功后,恢复均衡负载状态.
					boolean queryResult = recoverLbGroup(i, max_retry_times);
					if (!queryResult) {
						QLog.info("恢复均衡负载失败,group:" + i);
						return;
					} else {
						QLog.info("恢复均衡负载成功");
						try {
							// Pause between groups once a group is back in the balancer.
							Thread.sleep(3 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		System.out.println("-----------------------部署完毕------------------------");
	}

	private List<QCloudInstance> getIntances(int group) {
		List<QCloudInstance> qCloudInstances = new ArrayList<QCloudInstance>();
		for (QCloudInstance deInstance : deployIntances) {
			if (deInstance.getGroup().intValue() == group) {
				qCloudInstances.add(deInstance);
			}
		}
		return qCloudInstances;
	}

	/**
	 * Deregisters the group by instance id and waits for the balancer task. Only an exception
	 * triggers a retry; a task that never completes returns false at once. The logged attempt
	 * number is max_retry_times - retryTimes + 1, so the first retry from 30 logs 1 and the last
	 * from 1 logs 30.
	 */
	private boolean closeLbGroup(int group, int retryTimes) {
		try {
			String requestId = tencentCloudApi.deregisterInstancesFromLoadBalancer(lbId, getIntanceId(group));
			return queryResult(requestId);
		} catch (Exception e) {
			// 失败重试,每次间隔3秒.
			if (retryTimes > 0) {
				try {
					QLog.info("关闭第" + group + "组均衡负载转发失败,异常信息:" + e.getMessage());
					Thread.sleep(3 * 1000);
					QLog.info("开始重试" + (max_retry_times - retryTimes + 1) + "次关闭第" + group + "组均衡负载转发");
					retryTimes--;
					return closeLbGroup(group, retryTimes);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Same as closeLbGroup but re-registers the group's instance objects, with the same retry rule
	 * and attempt counting.
	 */
	private boolean recoverLbGroup(int group, int retryTimes) {
		try {
			String requestId = tencentCloudApi.registerInstancesWithLoadBalancer(lbId, getIntances(group));
			return queryResult(requestId);
		} catch (Exception e) {

			if (retryTimes > 0) {
				try {
					QLog.info("恢复第" + group + "组均衡负载转发失败,异常信息:" + e.getMessage());
					Thread.sleep(3 * 1000);
					QLog.info("开始重试" + (max_retry_times - retryTimes + 1) + "次恢复第" + group + "组均衡负载转发");
					retryTimes--;
					return recoverLbGroup(group, retryTimes);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns false if deregistration fails. Otherwise it deploys every instance of the group on
	 * up to 8 threads and returns true only if each recorded result is true; an empty group yields
	 * true.
	 */
	private Boolean closeAndDeploy(int group, final Deployment deployment) {
		QLog.info("部署第" + group + "组");
		QLog.info("关闭第" + group + "组的均衡负载转发中");
		boolean success = closeLbGroup(group, max_retry_times);
		if (!success) {
			QLog.info("关闭第" + group + "组的均衡负载转发失败");
			return false;
		}
		QLog.info("关闭第" + group + "组的均衡负载转发成功");

		ExecutorService executor = Executors.newFixedThreadPool(8);
		List<QCloudInstance> instanceList = getInstanceList(group);
		final List<Boolean> results = Collections.synchronizedList(new ArrayList<Boolean>());

		// Sized to the instance count so await returns only after every task has counted down.
		final CountDownLatch countDownLatch = new CountDownLatch(instanceList.size());
		for (final QCloudInstance tInstance : instanceList) {

			try {
				executor.execute(new Runnable() {
					public void run() {
						Boolean deploy = false;
						// deploy stays false when Deployment.deploy throws, and the finally block
						// still records it and counts down even though the catch returns.
						try {
							deploy = deployment.deploy(tInstance);
						} catch (Exception e) {
							QLog.info("deploy failed,name:" + tInstance.getInstanceName(), e);
							return;
						} finally {
							results.add(deploy);
							countDownLatch.countDown();
						}
					}
				});
			} catch (Exception e) {
				QLog.info("deploy failed", e);
			}
		}

		try {
			// If interrupted, the wait ends early and only the results recorded so far are
			// checked.
			countDownLatch.await();
		} catch (InterruptedException e1) {
			QLog.info("countDownLatch.await InterruptedException failed", e1);
		}

		executor.shutdown();

		for (Boolean result : results) {
			if (!result) {
				QLog.info("部署第" + group + "组失败");
				return false;
			}
		}
		QLog.info("部署第" + group + "组成功");
		return true;
	}

	/**
	 * Waits a second, then polls the task result up to max_request_num more times, one second
	 * apart; e.g. done on the fifth poll returns true after about five seconds. An interrupt
	 * during any wait returns false.
	 */
	private boolean queryResult(String requestId) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			QLog.info("sleep failed", e);
			return false;
		}
		boolean success = tencentCloudApi.describeLoadBalancersTaskResult(requestId);

		int num = max_request_num;

		while (!success && num-- > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				QLog.info("sleep failed", e);
				return false;
			}
			success = tencentCloudApi.describeLoadBalancersTaskResult(requestId);
		}

		return success;
	}

	private List<QCloudInstance> getInstanceList(int group) {
		List<QCloudInstance> list = new ArrayList<QCloudInstance>();
		for (QCloudInstance instance : deployIntances) {
			if (instance.getGroup() == group) {
				list.add(instance);
			}
		}
		return list;
	}

	/**
	 * Returns the group's instance ids in deploy-list order for the deregister call.
	 */
	private String[] getIntanceId(int group) {
		List<String> list = new ArrayList<String>();
		for (QCloudInstance instance : deployIntances) {
			if (instance.getGroup() == group) {
				list.add(instance.getUnInstanceId());
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Fails with code -500 when the counts differ and -501 when a balancer instance is absent from
	 * the deploy list by QCloudInstance.equals; only after both checks pass does it change any
	 * state.
	 */
	private void checkInstances(List<QCloudInstance> intances) {
		if (deployIntances.size() != intances.size()) {
			throw HException.HExceptionBuilder.newBuilder(QCloudReturnCode.tencent_cloud_error).addAttribute("code", "-500")
					.addAttribute("message", "均衡负载的实例数量" + intances.size() + ",待部署的实例数量为:" + deployIntances.size()).build();
		}
		for (QCloudInstance instance : intances) {
			if (!deployIntances.contains(instance)) {
				throw HException.HExceptionBuilder.newBuilder(QCloudReturnCode.tencent_cloud_error).addAttribute("code", "-501")
						.addAttribute("message", "均衡负载下服务器是例id:" + instance.getUnInstanceId() + ",在待部署的实例中未找到。")
						.build();
			}
		}
		// 把每台服务器加上group和weight并重新赋值给deployIntances.
		for (QCloudInstance instance : intances) {
			for (QCloudInstance deployInstance : deployIntances) {
				if (instance.getUnInstanceId().equals(deployInstance.getUnInstanceId())) {
					instance.setGroup(deployInstance.getGroup());
					instance.setWeight(deployInstance.getWeight());
				}
			}
		}
		this.deployIntances = intances;
	}

}
