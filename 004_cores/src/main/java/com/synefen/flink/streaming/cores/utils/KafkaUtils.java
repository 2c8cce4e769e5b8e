/*
 * Makes sure a Kafka topic exists, creating it with a fixed partition count.
 */
package com.synefen.flink.streaming.cores.utils;

import com.synefen.event.core.exceptions.BadEventException;

import java.util.Collections;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.errors.TopicExistsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka工具
 */
public class KafkaUtils {
    private final static Logger logger = LoggerFactory.getLogger(KafkaUtils.class);

    /**
     * 主题的分区数(与CdcSourceMeta.getPartition一致)
     */
    public final static int TOPIC_PARTITION_COUNT = 3;

    /**
     * 主题不存在时创建
     */
    public static void ensureTopic(String topic, Properties producerProps) {
        // A new AdminClient is built from the producer properties and closed on every call.
        try (AdminClient adminClient = AdminClient.create(producerProps)) {
            // get() blocks until the topic list arrives.
            if (adminClient.listTopics().names().get().contains(topic)) {
                return;
            }
            adminClient.createTopics(Collections.singleton(new NewTopic(topic, Optional.of(TOPIC_PARTITION_COUNT), Optional.empty())))
                    .all().get();
            logger.error("创建主题:{}", topic);
        } catch (ExecutionException ex) {
            // 其他并行任务已创建
            if (!(ex.getCause() instanceof TopicExistsException)) {
                throw new BadEventException(ex);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before rethrowing, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new BadEventException(ex);
        }
    }
}
