/*
 * Permits a reload only when the configured ip equals the string HIPUtil.getCache(true) returns.
 */
package com.belrevex.fastaccess.common.hutil.cache;

import com.belrevex.fastaccess.common.hutil.HIPUtil;

/**
 * 根据ip进行重新加载缓存
 */
public class IPReloadStrategy implements ReloadStrategy {

    private String ip;

    public IPReloadStrategy(String ip) {
        this.ip = ip;
    }

    @Override
    public boolean canReload() {
        return ip.equals(HIPUtil.getCache(true));
    }
}
