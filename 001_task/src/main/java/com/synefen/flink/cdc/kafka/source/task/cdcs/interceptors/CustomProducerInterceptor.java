/*
 * A Kafka producer interceptor that counts acknowledged records per topic in a single Redis hash,
 * with one field per topic name. configure builds the Redis settings from three producer config
 * entries. onSend passes every record through unchanged. onAcknowledgement increments the topic's
 * counter after each successful send.
 */
package com.synefen.flink.cdc.kafka.source.task.cdcs.interceptors;

import com.synefen.event.job.core.domain.JedisPoolFactory;
import com.synefen.event.job.core.domain.dtos.RedisConfig;

import java.util.Map;

import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

import redis.clients.jedis.Jedis;

/**
 * 在Redis中按主题统计Kafka确认写入的记录数
 */
public class CustomProducerInterceptor implements ProducerInterceptor<byte[], byte[]> {
    public static final String REDIS_KAFKA_TOPIC_STATISTICS = "mysql:flink:cdc:kafka:topic_statistics";

    private RedisConfig redisConfig;

    @Override
    public void configure(Map<String, ?> configs) {
        // String.valueOf turns an absent host into the text "null". An absent port also becomes
        // "null", so parseInt throws NumberFormatException. A null password is turned into "" by
        // create.
        this.redisConfig = RedisConfig.create(String.valueOf(configs.get("REDIS_CONFIG_KEY_HOST")),
                Integer.parseInt(String.valueOf(configs.get("REDIS_CONFIG_KEY_PORT"))),
                (String) configs.get("REDIS_CONFIG_KEY_PASSWORD"));
    }

    @Override
    public ProducerRecord<byte[], byte[]> onSend(ProducerRecord<byte[], byte[]> record) {
        return record;
    }

    @Override
    public void onAcknowledgement(RecordMetadata metadata, Exception exception) {
        // Failed sends and acknowledgements without metadata are not counted.
        if (exception != null || metadata == null) {
            return;
        }
        // Borrows a pooled connection for each acknowledgement and returns it on close. For
        // example, three successful sends to topic T raise field T by 3.
        try (Jedis jedis = JedisPoolFactory.getNewJedisResource(this.redisConfig)) {
            jedis.hincrBy(REDIS_KAFKA_TOPIC_STATISTICS, metadata.topic(), 1);
        }
    }

    @Override
    public void close() {
    }
}
