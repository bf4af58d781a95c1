package com.belrevex.fastaccess.common.hutil.dubbo.threadpool;

/**
 * For standard MBean registration, this name must be the implementing class name plus "MBean".
 */
public interface ThreadPoolStatusMBean {

    /**
     * The approximate number of idle threads in the pool.
     * 
     * @return
     */
    public Integer getIdel();

    /**
     * The current number of threads in the pool.
     * 
     * @return
     */
    public Integer getThreads();

    /**
     * 只有线程池中线程达到最大，且等待队列中等待的任务数大于等于空闲线程数才为true
     * 
     * @return
     */
    public boolean isLowOnThreads();
}
