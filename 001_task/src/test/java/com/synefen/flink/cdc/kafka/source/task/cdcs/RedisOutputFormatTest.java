package com.synefen.flink.cdc.kafka.source.task.cdcs;

import com.synefen.event.job.core.domain.JedisPoolFactory;
import com.synefen.event.job.core.domain.dtos.RedisConfig;

import java.util.Map;
import java.util.UUID;

import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class RedisOutputFormatTest {

    /**
     * before and after are spliced in raw, so the text null marks a missing row.
     */
    static String record(String op, String before, String after) {
        return String.format("{\"op\":\"%s\",\"before\":%s,\"after\":%s,\"source\":{\"db\":\"cdc_demo\",\"table\":\"tenant_employees\"}}",
                op, before, after);
    }

    @Test
    void rowsAreKeptAsHashesUpdatedAndDeleted() throws Exception {
        // An eight-character random suffix keeps each run's keys apart on a shared Redis.
        String run = UUID.randomUUID().toString().substring(0, 8);
        String kept = String.format("{\"id\":\"a-%s\",\"name\":\"first\",\"age\":30,\"remark\":\"x\"}", run);
        String changed = String.format("{\"id\":\"a-%s\",\"name\":\"second\",\"age\":31,\"remark\":null}", run);
        String removed = String.format("{\"pk_id\":\"b-%s\",\"name\":\"gone\"}", run);
        RedisConfig redisConfig = RedisConfig.create("127.0.0.1", 6379, "");

        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // Parallelism 1 keeps the four records in order, so each update and delete lands after its
        // create.
        env.setParallelism(1);
        env.fromElements(record("c", "null", kept), record("u", kept, changed),
                        record("c", "null", removed), record("d", removed, "null"))
                .writeUsingOutputFormat(new RedisOutputFormat(redisConfig));
        env.execute();

        try (Jedis jedis = JedisPoolFactory.getNewJedisResource(redisConfig)) {
            // After the update the hash holds the new values, with age stored as text, and remark,
            // which is null in the update, is gone.
            assertEquals(Map.of("id", "a-" + run, "name", "second", "age", "31"),
                    jedis.hgetAll("cdc_demo:tenant_employees:a-" + run));
            // The row keyed by pk_id was created and then deleted, so its key no longer exists.
            assertFalse(jedis.exists("cdc_demo:tenant_employees:b-" + run));
        }
    }
}
