/*
 * Exposes a ThreadPoolExecutor's live counts as ThreadPoolStatusMBean attributes, read fresh on
 * each query.
 */
package com.belrevex.fastaccess.common.hutil.dubbo.threadpool;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * thread pool MBean
 */
public class ThreadPoolStatus implements ThreadPoolStatusMBean {

    private ThreadPoolExecutor threadPoolExecutor;

    public ThreadPoolStatus(ThreadPoolExecutor threadPoolExecutor) {
        this.threadPoolExecutor = threadPoolExecutor;
    }

    @Override
    public Integer getIdel() {
        // Pool size 10 with 7 active gives 3; getActiveCount is approximate.
        return threadPoolExecutor.getPoolSize() - threadPoolExecutor.getActiveCount();
    }

    @Override
    public Integer getThreads() {
        return threadPoolExecutor.getPoolSize();
    }

    @Override
    public boolean isLowOnThreads() {
        // With max 10, pool 10 and 8 active, idle is 2, so a queue of 2 or more makes this true.
        return threadPoolExecutor.getPoolSize() == threadPoolExecutor.getMaximumPoolSize()
                && threadPoolExecutor.getQueue().size() >= threadPoolExecutor.getPoolSize() - threadPoolExecutor.getActiveCount();
    }
}
