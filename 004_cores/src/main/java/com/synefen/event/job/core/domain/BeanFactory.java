/*
 * Each call returns a new CacheProvider, which borrows its own pooled Jedis connection.
 */
package com.synefen.event.job.core.domain;

import com.synefen.event.job.core.domain.dtos.RedisConfig;

public class BeanFactory {
    public static CacheProvider getCacheProvider(RedisConfig redisConfig) {
        return new CacheProvider(redisConfig);
    }
}
