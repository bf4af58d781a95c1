/*
 * Extends Dubbo's fixed thread pool so each executor it creates is also registered on the platform
 * MBean server as a ThreadPoolStatus. getExecutor builds the executor through the superclass,
 * wraps it and registers it under dubbo.threadpool:type=ThreadPoolStatus,id=N, where N counts from
 * 1 on each call to this instance. main is a standalone demo: it registers a status bean for a
 * ten-thread pool, prints the object names in every domain, then sleeps so the bean stays visible.
 */
package com.belrevex.fastaccess.common.hutil.dubbo.threadpool;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.threadpool.support.fixed.FixedThreadPool;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * 在jmxconsole显示线程池
 */
public class JMXFixedThreadPool extends FixedThreadPool {

    // 设置每个dubbo接口线程池的id
    private AtomicInteger count = new AtomicInteger(0);

    @Override
    public Executor getExecutor(URL url) {
        // Dubbo's FixedThreadPool builds a ThreadPoolExecutor, which the cast below relies on.
        Executor executor = super.getExecutor(url);

        MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
        try {
            // incrementAndGet gives id=1 for the first executor and id=2 for the second. Any
            // registration failure is printed, and the executor is still returned and used.
            platformMBeanServer.registerMBean(new ThreadPoolStatus((ThreadPoolExecutor) executor),
                    new ObjectName("dubbo.threadpool:type=ThreadPoolStatus,id=" + count.incrementAndGet()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return executor;
    }

    public static void main(String[] args) throws InstanceAlreadyExistsException, NotCompliantMBeanException,
            MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {

        MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
        ThreadPoolStatus threadPoolStatus = new ThreadPoolStatus(
                new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(200)));
        platformMBeanServer.registerMBean(
                threadPoolStatus,
                new ObjectName(
                        "com.belrevex.fastaccess.common.hutil.dubbo.threadpool:type=ThreadPoolStatus"));
        String[] domains = platformMBeanServer.getDomains();
        for (String s : domains) {
            // The pattern domain:* matches every MBean registered in that domain.
            Set<ObjectName> queryNames = platformMBeanServer.queryNames(new ObjectName(s + ":*"), null);
            System.out.println(queryNames);
        }
        try {
            // Blocks for 1,000,000 ms, about 16.7 minutes, keeping the JVM and the registered bean
            // up for a JMX console.
            Thread.sleep(1000000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
