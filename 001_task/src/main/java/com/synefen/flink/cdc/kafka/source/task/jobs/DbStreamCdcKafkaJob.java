/*
 * Sends each binlog change to Kafka, choosing the topic from the record's database and table. It
 * reuses the source stream built by the parent class and attaches a KafkaSink. The sink's
 * serializer parses each JSON value into CdcSourceMeta, derives topic, key, partition and headers,
 * and creates topics that are not single-partition on first use. Producer settings come from
 * JobContext. When Redis calculation is not skipped, a producer interceptor and Redis connection
 * settings are added.
 */
package com.synefen.flink.cdc.kafka.source.task.jobs;

import com.synefen.event.core.JsonProvider;
import com.synefen.event.core.JsonProviderImpl;
import com.synefen.event.job.core.domain.dtos.RedisConfig;
import com.synefen.flink.cdc.kafka.source.task.JobContext;
import com.synefen.flink.cdc.kafka.source.task.cdcs.BinlogCdcValue;
import com.synefen.flink.cdc.kafka.source.task.cdcs.BinlogOffsetValue;
import com.synefen.flink.cdc.kafka.source.task.cdcs.CdcSourceMeta;
import com.synefen.flink.cdc.kafka.source.task.cdcs.interceptors.CustomProducerInterceptor;
import com.synefen.flink.cdc.kafka.source.task.compnents.JdbcDbReaderComponent;
import com.synefen.flink.cdc.kafka.source.task.proerpties.CdcDatabaseSourceProperty;
import com.synefen.flink.cdc.kafka.source.task.utils.RecordHeadUtil;
import com.synefen.flink.streaming.cores.utils.KafkaUtils;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.serialization.SerializationSchema;
import org.apache.flink.connector.kafka.sink.KafkaRecordSerializationSchema;
import org.apache.flink.connector.kafka.sink.KafkaSink;
import org.apache.flink.streaming.api.datastream.SingleOutputStreamOperator;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbStreamCdcKafkaJob extends DbStreamCdcJobAbstract {

    private static final Logger logger = LoggerFactory.getLogger(DbStreamCdcKafkaJob.class);

    /**
     * Passed to RecordHeadUtil for every record when its Kafka headers are built.
     */
    private final JdbcDbReaderComponent jdbcDbReaderComponent;

    public DbStreamCdcKafkaJob(JdbcDbReaderComponent jdbcDbReaderComponent) {
        this.jdbcDbReaderComponent = jdbcDbReaderComponent;
    }

    @Override
    protected void executeCoreAction(StreamExecutionEnvironment env,
                                     SingleOutputStreamOperator<BinlogCdcValue> dataStreamSource,
                                     BinlogOffsetValue binlogOffsetValue) {
        // Only the Kafka sink is attached; the offset value is not used here.
        this.executeTargetKafkaSink(dataStreamSource);
    }

    private void executeTargetKafkaSink(SingleOutputStreamOperator<BinlogCdcValue> sourceStream) {
        JobContext jobContext = JobContext.getInstance();
        Properties properties = new Properties();
        properties.setProperty("bootstrap.servers", jobContext.getKafkaConfigProperty().getBootstrapServer());
        // Kafka passes all producer properties, these custom Redis keys included, to the
        // configured interceptor classes, so the interceptor is registered only together with its
        // Redis settings.
        if (!jobContext.isSkipBinlogRedisCalculated()) {
            RedisConfig redisConfig = RedisConfig.getDefaultFromMainThread();
            properties.setProperty("REDIS_CONFIG_KEY_HOST", redisConfig.getHost());
            properties.setProperty("REDIS_CONFIG_KEY_PORT", String.valueOf(redisConfig.getPort()));
            properties.setProperty("REDIS_CONFIG_KEY_PASSWORD", redisConfig.getPassword());
            properties.setProperty("interceptor.classes", CustomProducerInterceptor.class.getName());
        }
        // The random suffix gives each job submission a distinct client id. This properties object
        // is built once and shared by all sink subtasks, so they all carry the same suffix.
        properties.setProperty("client.id", String.format("%s_%s", jobContext.getKafkaConfigProperty().getConsumerGroupId(), UUID.randomUUID()));
        properties.setProperty("group.id", jobContext.getKafkaConfigProperty().getConsumerGroupId());
        KafkaSink<BinlogCdcValue> kafkaSink = KafkaSink.<BinlogCdcValue>builder()
                .setKafkaProducerConfig(properties)
                .setRecordSerializer(new KafkaRecordSerializationSchema<BinlogCdcValue>() {
                    // topics already ensured, so each topic is checked only once
                    private volatile Map<String, String> topicMap;

                    @Override
                    public void open(SerializationSchema.InitializationContext context,
                                     KafkaRecordSerializationSchema.KafkaSinkContext sinkContext) throws Exception {
                        KafkaRecordSerializationSchema.super.open(context, sinkContext);
                        // Each sink subtask opens its own serializer copy, so the cache starts
                        // empty in every subtask and a topic can be ensured once per subtask
                        // rather than once per job.
                        this.topicMap = new HashMap<>();
                    }

                    @Override
                    public ProducerRecord<byte[], byte[]> serialize(BinlogCdcValue cdcValue,
                                                                    KafkaRecordSerializationSchema.KafkaSinkContext context,
                                                                    Long timestamp) {
                        // The record value is the JSON string itself and is parsed only to read
                        // routing metadata. A record that does not parse, or one without a
                        // database name, fails the sink with an IllegalArgumentException.
                        JsonProvider jsonProvider = new JsonProviderImpl();
                        String element = cdcValue.getValue();
                        CdcSourceMeta sourceMeta = jsonProvider.toObject(CdcSourceMeta.class, element);
                        if (sourceMeta == null || sourceMeta.getDbName() == null) {
                            logger.error("当前无效数据:{}", element);
                            throw new IllegalArgumentException(element);
                        }
                        // The Kafka config property maps the database and table names to the
                        // target topic.
                        String topicKey = jobContext.getKafkaConfigProperty().getActualTopicName(sourceMeta.getDbName(), sourceMeta.getTableName());
                        String key = sourceMeta.getId();
                        // Records without an id use the whole JSON value as their key, so
                        // identical values share a key.
                        if (StringUtils.isEmpty(key)) {
                            key = element;
                        }
                        Headers headers = RecordHeadUtil.extractHeaders(sourceMeta, jdbcDbReaderComponent);
                        // Topics whose name contains "single-partition" always go to partition 0
                        // and skip topic creation.
                        if (topicKey.contains("single-partition")) {
                            return new ProducerRecord<>(topicKey, 0, key.getBytes(), element.getBytes(), headers);
                        }
                        // The first record for a topic in this subtask ensures the topic using the
                        // producer properties; the stored timestamp only marks the topic as done.
                        if (!topicMap.containsKey(topicKey)) {
                            KafkaUtils.ensureTopic(topicKey, properties);
                            topicMap.put(topicKey, Instant.now().toString());
                        }
                        // All other topics take their partition from the record metadata.
                        return new ProducerRecord<>(topicKey, sourceMeta.getPartition(), key.getBytes(), element.getBytes(), headers);
                    }
                })
                .build();
        final CdcDatabaseSourceProperty databaseProperty = jobContext.getDatabaseProperty();
        // The uid follows the source's server id and job id pattern, so checkpointed sink state
        // maps back to this operator on restore.
        sourceStream
                .sinkTo(kafkaSink)
                .uid(String.format("cdc-sink-%s-%s", databaseProperty.getServerId(), databaseProperty.getJobId()))
                .setParallelism(4);
    }

    @Override
    protected String getJobPrefixTitle() {
        // Placed into the job name built in the parent class.
        return "2kafka";
    }
}
