/*
 * Holds the RedisOutputFormat passed to init; getRedisOutputFormat returns null until init has
 * been called.
 */
package com.synefen.flink.cdc.kafka.source.task;

import com.synefen.flink.cdc.kafka.source.task.cdcs.RedisOutputFormat;

public class ThreadContext {

    private RedisOutputFormat redisOutputFormat;

    public void init(RedisOutputFormat redisOutputFormat) {
        this.redisOutputFormat = redisOutputFormat;
    }

    public RedisOutputFormat getRedisOutputFormat() {
        return redisOutputFormat;
    }
}
