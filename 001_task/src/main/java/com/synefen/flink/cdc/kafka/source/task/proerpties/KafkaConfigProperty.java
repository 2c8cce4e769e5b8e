/*
 * Kafka connection settings plus the topic-name pattern.
 */
package com.synefen.flink.cdc.kafka.source.task.proerpties;

import java.io.Serializable;

import lombok.Data;

@Data
public class KafkaConfigProperty implements Serializable {
    private String bootstrapServer;
    private String consumerGroupId;
    //主题格式, 如cdc.[dbName].[tableName]
    private String cdcTopicPrefix;

    /**
     * For example, pattern cdc.[dbName].[tableName] with shop and orders gives cdc.shop.orders. A
     * pattern without placeholders comes back unchanged, and a null name makes replace throw.
     */
    public String getActualTopicName(String dbName, String tableName) {
        return getCdcTopicPrefix()
                .replace("[dbName]", dbName)
                .replace("[tableName]", tableName);
    }
}
