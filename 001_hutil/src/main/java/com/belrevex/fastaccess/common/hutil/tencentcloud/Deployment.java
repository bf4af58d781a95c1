/*
 * Callback that deploys one cloud instance and reports success as a Boolean.
 */
package com.belrevex.fastaccess.common.hutil.tencentcloud;

import com.belrevex.fastaccess.common.hutil.tencentcloud.vo.QCloudInstance;

/**
 * 部署一台服务器，由调用者实现；返回false或抛出异常表示部署失败
 */
public interface Deployment {

	public Boolean deploy(QCloudInstance instance);
}
