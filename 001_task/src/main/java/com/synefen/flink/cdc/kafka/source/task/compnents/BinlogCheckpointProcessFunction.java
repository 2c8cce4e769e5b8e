/*
 * Forwards each CDC value downstream unchanged, then records that value's binlog position in one
 * fixed Redis hash. Each record overwrites the file, position and note fields written by the
 * record before it. Because the hash key never changes, the most recently processed record wins
 * across all keys and subtasks. The startup offset is only logged in open.
 */
package com.synefen.flink.cdc.kafka.source.task.compnents;

import com.synefen.event.job.core.domain.JedisPoolFactory;
import com.synefen.event.job.core.domain.dtos.RedisConfig;
import com.synefen.flink.cdc.kafka.source.task.StartupOptionUtil;
import com.synefen.flink.cdc.kafka.source.task.cdcs.BinlogCdcValue;
import com.synefen.flink.cdc.kafka.source.task.cdcs.BinlogOffsetValue;

import java.util.HashMap;
import java.util.Map;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.KeyedProcessFunction;
import org.apache.flink.util.Collector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 传递数据, 并将当前数据的binlog位置保存到Redis(供下次启动时读取)
 */
public class BinlogCheckpointProcessFunction extends KeyedProcessFunction<String, BinlogCdcValue, BinlogCdcValue> {
    private static final Logger logger = LoggerFactory.getLogger(BinlogCheckpointProcessFunction.class);

    private final RedisConfig redisConfig;
    //启动时读取到的binlog位置
    private final BinlogOffsetValue startupOffsetValue;

    public BinlogCheckpointProcessFunction(RedisConfig redisConfig, BinlogOffsetValue startupOffsetValue) {
        this.redisConfig = redisConfig;
        this.startupOffsetValue = startupOffsetValue;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        super.open(parameters);
        logger.info("启动时的binlog位置为:{}", this.startupOffsetValue);
    }

    @Override
    public void processElement(BinlogCdcValue value, Context ctx, Collector<BinlogCdcValue> out) throws Exception {
        // Emitted before the Redis write, so the element is already passed on if that write
        // throws.
        out.collect(value);
        BinlogOffsetValue offsetValue = value.getBinlogOffsetValue();
        Map<String, String> offsetMap = new HashMap<>();
        offsetMap.put(StartupOptionUtil.REDIS_MS_BINLOG_FILE_NAME_OFFSET_BINLOG_FILE_NAME, offsetValue.getFile());
        offsetMap.put(StartupOptionUtil.REDIS_MS_BINLOG_FILE_NAME_OFFSET_BINLOG_OFFSET_VALUE, String.valueOf(offsetValue.getPos()));
        // String.valueOf stores the text "null" when the note is unset.
        offsetMap.put(StartupOptionUtil.REDIS_MS_BINLOG_FILE_NAME_OFFSET_BINLOG_FILE_NAME_LAST_TABLE, String.valueOf(offsetValue.getNote()));
        // The GTID field is written only when present, so an older GTID value stays in the hash
        // after a record that has none.
        if (offsetValue.getGtIds() != null) {
            offsetMap.put(StartupOptionUtil.REDIS_MS_BINLOG_GT_IDS_VALUE, offsetValue.getGtIds());
        }
        try (Jedis jedis = JedisPoolFactory.getNewJedisResource(this.redisConfig)) {
            // One hset writes every field of the map in a single command; each element borrows and
            // returns its own connection.
            jedis.hset(StartupOptionUtil.REDIS_MS_BINLOG_FILE_NAME_OFFSET, offsetMap);
        }
    }
}
