/*
 * Writes one Redis hash per row, keyed db:table:id. All calls use the single Jedis connection
 * taken in the constructor, which is held until close returns it.
 */
package com.synefen.event.job.core.domain;

import com.synefen.event.job.core.domain.dtos.BinlogMapDTO;
import com.synefen.event.job.core.domain.dtos.RedisConfig;

import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;

/**
 * Redis缓存: 每行数据保存为hash(<db>:<table>:<id>), 每列一个字段
 */
public class CacheProvider {
    private final Jedis jedis;

    public CacheProvider(RedisConfig redisConfig) {
        this.jedis = JedisPoolFactory.getNewJedisResource(redisConfig);
    }

    public void upset(BinlogMapDTO binlogMapDTO) {
        // Rows without an id cannot be keyed and are skipped.
        if (binlogMapDTO.getId() == null) {
            return;
        }
        String key = String.format("%s:%s:%s", binlogMapDTO.getDb(), binlogMapDTO.getTable(), binlogMapDTO.getId());
        // MULTI/EXEC applies the delete and the rewrite together, so the stored hash always
        // matches one whole row.
        Transaction transaction = this.jedis.multi();
        transaction.del(key);
        if (!"d".equalsIgnoreCase(binlogMapDTO.getOp()) && binlogMapDTO.getRow() != null) {
            Map<String, String> fields = new HashMap<>();
            // Null column values are dropped. For example, update row {a:1,b:null} leaves only
            // field a="1"; if every value is null, the key is simply removed.
            binlogMapDTO.getRow().forEach((column, value) -> {
                if (value != null) {
                    fields.put(column, String.valueOf(value));
                }
            });
            if (!fields.isEmpty()) {
                transaction.hset(key, fields);
            }
        }
        transaction.exec();
    }

    public void close() {
        this.jedis.close();
    }
}
