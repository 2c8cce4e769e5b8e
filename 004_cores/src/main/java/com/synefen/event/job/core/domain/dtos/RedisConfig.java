/*
 * Serializable Redis connection settings, plus a process-wide default kept in a static volatile
 * field. Static fields are not serialized, so the default is set only in the JVM where
 * setDefaultFromMainThread ran.
 */
package com.synefen.event.job.core.domain.dtos;

import java.io.Serializable;

import lombok.Data;

/**
 * Redis连接配置
 */
@Data
public class RedisConfig implements Serializable {
    /**
     * 启动时(主线程)设置的默认配置
     */
    private static volatile RedisConfig defaultConfig;

    private String host;
    private int port;
    private String password;

    public static RedisConfig create(String host, int port, String password) {
        RedisConfig redisConfig = new RedisConfig();
        redisConfig.setHost(host);
        redisConfig.setPort(port);
        // Stores "" instead of null, which JedisPoolFactory treats as no password.
        redisConfig.setPassword(password == null ? "" : password);
        return redisConfig;
    }

    public static RedisConfig getDefaultFromMainThread() {
        return defaultConfig;
    }

    public static void setDefaultFromMainThread(RedisConfig redisConfig) {
        defaultConfig = redisConfig;
    }
}
