/*
 * Keeps one Jedis pool per host:port in a static concurrent map and creates it on first request.
 */
package com.synefen.event.job.core.domain;

import com.synefen.event.job.core.domain.dtos.RedisConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * 按host:port维护的Jedis连接池
 */
public class JedisPoolFactory {
    private static final Map<String, JedisPool> poolMapContainer = new ConcurrentHashMap<>();

    /**
     * 从连接池取得Jedis(调用方负责close归还)
     */
    public static Jedis getNewJedisResource(RedisConfig redisConfig) {
        String poolKey = String.format("%s:%s", redisConfig.getHost(), redisConfig.getPort());
        // computeIfAbsent builds at most one pool per key even under concurrent calls. The key
        // leaves out the password, so configs that differ only in password share the first pool
        // created, for example localhost:6379.
        JedisPool pool = poolMapContainer.computeIfAbsent(poolKey, key -> new JedisPool(new JedisPoolConfig(),
                redisConfig.getHost(), redisConfig.getPort(), Protocol.DEFAULT_TIMEOUT,
                StringUtils.isEmpty(redisConfig.getPassword()) ? null : redisConfig.getPassword()));
        return pool.getResource();
    }
}
