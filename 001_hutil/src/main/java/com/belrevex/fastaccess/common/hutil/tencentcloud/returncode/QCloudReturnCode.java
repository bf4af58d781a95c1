/*
 * Supplies a ReturnCode for cloud API failures, using each constant's name as its code.
 */
package com.belrevex.fastaccess.common.hutil.tencentcloud.returncode;

import com.belrevex.fastaccess.common.returnvalue.ReturnCode;

public enum QCloudReturnCode implements ReturnCode{
	/**
	 * The description holds #{code} and #{message} placeholders, unfilled here.
	 */
	tencent_cloud_error("code:#{code},message:#{message}");
	
	
	private String group="tencent_cloud";
	private String desc;
	
	private QCloudReturnCode(String desc){
		this.desc=desc;
	}
	
	public String getGroup() {
		return group;
	}
	
	public String getCode() {
		return this.toString();
	}
	
	public String getDesc() {
		return desc;
	}
}
