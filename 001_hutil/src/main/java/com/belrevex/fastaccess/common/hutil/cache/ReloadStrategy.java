package com.belrevex.fastaccess.common.hutil.cache;

/**
 * 重新取数据策略
 */
public interface ReloadStrategy {

    /**
     * 是否能重新取数据
     * 
     * @return
     */
    public boolean canReload();
}
