/*
 * Callback run with a pooled Jedis connection that JedisUtil.execute opens and closes.
 */
package com.belrevex.fastaccess.common.hutil.jedis;

import redis.clients.jedis.Jedis;

/**
 * 在一个连接上执行的redis命令，由JedisUtil.execute提供连接
 */
public interface JedisCommand<T> {

    T execute(Jedis connection);
}
