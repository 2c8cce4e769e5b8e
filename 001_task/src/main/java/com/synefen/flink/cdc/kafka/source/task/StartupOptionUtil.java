/*
 * Supplies the startup mode for the MySQL CDC source and reads a saved binlog position from a
 * Redis hash. calculateStartupOption ignores its argument and returns the latest-offset mode, so a
 * position read by getBinlogOffsetValue does not change where reading starts. The constants name
 * the hash key and its fields: file name, offset and GTID set.
 */
package com.synefen.flink.cdc.kafka.source.task;

import com.synefen.event.job.core.domain.JedisPoolFactory;
import com.synefen.event.job.core.domain.dtos.RedisConfig;
import com.synefen.flink.cdc.kafka.source.task.cdcs.BinlogOffsetValue;
import com.synefen.flink.cdc.kafka.source.task.proerpties.CdcDatabaseSourceProperty;
import com.ververica.cdc.connectors.mysql.table.StartupOptions;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class StartupOptionUtil {
    private static final Logger logger = LoggerFactory.getLogger(StartupOptionUtil.class);

    public static final String REDIS_MS_BINLOG_FILE_NAME_OFFSET = "mysql:flink:checkpoints:cdc:redis_ms_binlog_file_name_offset_gt_ids";
    public static final String REDIS_MS_BINLOG_FILE_NAME_OFFSET_BINLOG_FILE_NAME = "redis_ms_binlog_file_name_offset_file_name";
    public static final String REDIS_MS_BINLOG_FILE_NAME_OFFSET_BINLOG_FILE_NAME_LAST_TABLE = "redis_ms_binlog_file_name_offset_file_name_last_table";
    public static final String REDIS_MS_BINLOG_FILE_NAME_OFFSET_BINLOG_OFFSET_VALUE = "redis_ms_binlog_file_name_offset_offset_value";
    public static final String REDIS_MS_BINLOG_GT_IDS_VALUE = "redis_ms_binlog_gt_ids_value";

    public static StartupOptions calculateStartupOption(BinlogOffsetValue binlogOffsetValue) {
        //始终从最新位置开始, 不使用传入的binlog位置
        return StartupOptions.latest();
    }

    /**
     * Opens a Jedis connection per call and closes it through try-with-resources. Returns null
     * when the hash holds no usable offset; databaseSourceProperty is not read.
     */
    public static BinlogOffsetValue getBinlogOffsetValue(RedisConfig redisConfig, CdcDatabaseSourceProperty databaseSourceProperty) {
        try (Jedis jedis = JedisPoolFactory.getNewJedisResource(redisConfig)) {
            Map<String, String> offsetMap = jedis.hgetAll(REDIS_MS_BINLOG_FILE_NAME_OFFSET);
            if (offsetMap == null) {
                //没有binlog文件历史记录
                return null;
            }
            String offset = offsetMap.get(REDIS_MS_BINLOG_FILE_NAME_OFFSET_BINLOG_OFFSET_VALUE);
            // isNumeric is false for null, empty or signed text, so a missing hash key or a
            // missing offset field ends here with null.
            if (!StringUtils.isNumeric(offset)) {
                //没有binlog文件历史记录
                return null;
            }
            // Digits only at this point, but a value longer than a long can hold still throws
            // NumberFormatException.
            long lastOffsetFromRedis = Long.parseLong(offset);
            String gtIds = offsetMap.get(REDIS_MS_BINLOG_GT_IDS_VALUE);
            BinlogOffsetValue offsetValue = BinlogOffsetValue.create(offsetMap.get(REDIS_MS_BINLOG_FILE_NAME_OFFSET_BINLOG_FILE_NAME),
                    lastOffsetFromRedis, gtIds);
            logger.error("初始化-读取到的Binlog信息为:file={};pos={};",
                    offsetMap.get(REDIS_MS_BINLOG_FILE_NAME_OFFSET_BINLOG_FILE_NAME), lastOffsetFromRedis);
            return offsetValue;
        }
    }
}
