/*
 * Builds a Flink MongoDB sink that treats each incoming string as a JSON document and inserts it
 * into the given database and collection.
 */
package com.synefen.flink.cdc.kafka.source.task.cdcs;

import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.WriteModel;

import org.apache.flink.connector.base.DeliveryGuarantee;
import org.apache.flink.connector.mongodb.sink.MongoSink;
import org.apache.flink.connector.mongodb.sink.writer.context.MongoSinkContext;
import org.bson.BsonDocument;

public class MongoSinkBuilder {
    /**
     * Writes are flushed when 1000 documents are buffered or 1000 ms pass, and retried up to 3
     * times. Under at-least-once delivery a replay after failure inserts the same document again,
     * because each record becomes a plain insert.
     */
    public static MongoSink<String> build(String url, String db, String collection) {
        return MongoSink.<String>builder()
                .setUri(url)
                .setDatabase(db)
                .setCollection(collection)
                .setBatchSize(1000)
                .setBatchIntervalMs(1000)
                .setMaxRetries(3)
                .setDeliveryGuarantee(DeliveryGuarantee.AT_LEAST_ONCE)
                .setSerializationSchema(
                        (input, context) -> new InsertOneModel<>(BsonDocument.parse(input))
                ).build();
    }
}
