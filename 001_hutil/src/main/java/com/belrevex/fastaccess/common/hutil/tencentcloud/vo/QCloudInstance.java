/*
 * Holds one cloud instance's identifiers, name, weight, addresses, status and group as mutable
 * fields with getters and setters. Equality and hashing use only unInstanceId, so two objects with
 * the same id match in sets and maps whatever their other fields hold.
 */
package com.belrevex.fastaccess.common.hutil.tencentcloud.vo;

public class QCloudInstance {

	private String instanceId;
	/**
	 * This is the sole identity field, so changing it after insertion into a HashSet or HashMap
	 * leaves the entry unreachable.
	 */
	private String unInstanceId;
	private String instanceName;
	private Integer weight;
	private String lanIp;
	private String wanIpSet;
	private String instanceStatus;
	private Integer group;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getUnInstanceId() {
		return unInstanceId;
	}

	public void setUnInstanceId(String unInstanceId) {
		this.unInstanceId = unInstanceId;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public String getLanIp() {
		return lanIp;
	}

	public void setLanIp(String lanIp) {
		this.lanIp = lanIp;
	}

	public String getWanIpSet() {
		return wanIpSet;
	}

	public void setWanIpSet(String wanIpSet) {
		this.wanIpSet = wanIpSet;
	}

	public String getInstanceStatus() {
		return instanceStatus;
	}

	public void setInstanceStatus(String instanceStatus) {
		this.instanceStatus = instanceStatus;
	}

	public Integer getGroup() {
		return group;
	}

	public void setGroup(Integer group) {
		this.group = group;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash depends only on unInstanceId, matching equals; a null id gives 31 * 1 + 0 = 31.
		result = prime * result + ((unInstanceId == null) ? 0 : unInstanceId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class check, so a subclass instance never equals a QCloudInstance.
		if (getClass() != obj.getClass())
			return false;
		QCloudInstance other = (QCloudInstance) obj;
		// Two instances whose unInstanceId is null count as equal.
		if (unInstanceId == null) {
			if (other.unInstanceId != null)
				return false;
		} else if (!unInstanceId.equals(other.unInstanceId))
			return false;
		return true;
	}

}
