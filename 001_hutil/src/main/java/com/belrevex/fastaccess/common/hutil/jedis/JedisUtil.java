/*
 * Runs redis commands through a JedisPool, handing each command a connection that
 * try-with-resources closes afterwards.
 */
package com.belrevex.fastaccess.common.hutil.jedis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * 基于JedisPool执行redis命令，连接用完归还连接池
 */
public class JedisUtil {

    private JedisPool pool;

    public JedisUtil(String host, int port) {
        this.pool = new JedisPool(host, port);
    }

    public <T> T execute(JedisCommand<T> command) {
        try (Jedis connection = pool.getResource()) {
            // Exceptions from the command propagate after the connection is closed.
            return command.execute(connection);
        }
    }

    /**
     * redis是否可用，即能否PING通
     */
    public boolean isOk() {
        try (Jedis connection = pool.getResource()) {
            return "PONG".equals(connection.ping());
        } catch (Exception e) {
            return false;
        }
    }
}
