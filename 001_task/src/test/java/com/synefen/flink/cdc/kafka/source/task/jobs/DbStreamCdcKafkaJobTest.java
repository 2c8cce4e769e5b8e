/*
 * Runs Application.main on a daemon thread against a database, Redis and Kafka on localhost, then
 * inserts, updates and deletes one tenant_employees row. It checks the three change records on
 * Kafka, their key, partition and headers, and the binlog offset left in Redis, which the next
 * start reads back. Job id, topic and row ids carry a random run suffix so runs do not collide on
 * shared hosts. The helpers poll with a deadline, count binlog dump connections and read a topic
 * from its start.
 */
package com.synefen.flink.cdc.kafka.source.task.jobs;

import com.synefen.event.job.core.domain.JedisPoolFactory;
import com.synefen.event.job.core.domain.dtos.RedisConfig;
import com.synefen.flink.cdc.kafka.source.task.Application;
import com.synefen.flink.cdc.kafka.source.task.StartupOptionUtil;
import com.synefen.flink.cdc.kafka.source.task.cdcs.BinlogOffsetValue;
import com.synefen.flink.cdc.kafka.source.task.cdcs.interceptors.CustomProducerInterceptor;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The job as Application starts it, against the hosts of stubs/start-hosts.sh (MariaDB, Redis, Kafka).
 */
class DbStreamCdcKafkaJobTest {
    static final String JDBC_URL = "jdbc:mysql://127.0.0.1:3306/cdc_demo";

    @Test
    void binlogChangesReachKafkaWithHeadersAndOffsetIsKeptInRedis() throws Exception {
        String run = UUID.randomUUID().toString().substring(0, 8);
        String orgId = "org-" + run;
        String employeeId = "emp-" + run;
        // The topic follows the prefix pattern passed to the job, with [dbName] and [tableName]
        // filled in.
        String topic = "it-" + run + ".cdc_demo.tenant_employees";
        try (Connection connection = DriverManager.getConnection(JDBC_URL, "cdc", "cdc");
             Statement statement = connection.createStatement()) {
            // The table is created if missing, so the job's table list names an existing table.
            statement.execute("create table if not exists tenant_employees (id varchar(64) primary key, organization_id varchar(64), name varchar(64))");
            // This organisation row supplies region 440100 and institutional code ic-run, which
            // must come back as headers.
            statement.execute(String.format("insert into tenant_organizations values ('%s', '440100', 'sd-1', 'ic-%s')", orgId, run));

            // Application.main blocks, so it runs on its own thread; being a daemon, that thread
            // does not keep the JVM alive after the test.
            Thread job = new Thread(() -> {
                try {
                    Application.main(new String[]{"--PARAM_JOB_ID", "it-" + run, "--PARAM_ENV", "test",
                            "--database.table-list", "cdc_demo.tenant_employees",
                            "--kafka.cdc.topic.prefix", "it-" + run + ".[dbName].[tableName]"});
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            job.setDaemon(true);
            job.start();
            // the source starts at the latest offset: wait until it reads the binlog
            waitFor(() -> binlogReaders(statement) > 0);

            // Three statements on one row give the ops c, u and d in this order.
            statement.execute(String.format("insert into tenant_employees values ('%s', '%s', 'a')", employeeId, orgId));
            statement.execute(String.format("update tenant_employees set name = 'b' where id = '%s'", employeeId));
            statement.execute(String.format("delete from tenant_employees where id = '%s'", employeeId));
        }

        // consume also asserts that the topic has three partitions.
        List<ConsumerRecord<String, String>> records = consume(topic, 3);
        assertEquals(List.of("c", "u", "d"), records.stream()
                .map(record -> com.alibaba.fastjson.JSON.parseObject(record.value()).getString("op"))
                .collect(Collectors.toList()));
        for (ConsumerRecord<String, String> record : records) {
            assertEquals(employeeId, record.key());
            // The partition is the organisation id hashed over three partitions, the same rule
            // CdcSourceMeta applies.
            assertEquals(Math.abs(orgId.hashCode()) % 3, record.partition());
            assertEquals(orgId, header(record, "domainId"));
            assertEquals("440100", header(record, "regionCode"));
            assertEquals("ic-" + run, header(record, "institutionalCode"));
        }

        RedisConfig redisConfig = RedisConfig.getDefaultFromMainThread();
        try (Jedis jedis = JedisPoolFactory.getNewJedisResource(redisConfig)) {
            // The interceptor counts records per topic in a Redis hash; waiting for 3 lets the
            // count catch up with all three records before the offset is read.
            waitFor(() -> "3".equals(jedis.hget(CustomProducerInterceptor.REDIS_KAFKA_TOPIC_STATISTICS, topic)));
            Map<String, String> offset = jedis.hgetAll(StartupOptionUtil.REDIS_MS_BINLOG_FILE_NAME_OFFSET);
            // The last-table field holds db.table=row id of the last record, here the deleted
            // employee.
            assertEquals("cdc_demo.tenant_employees=" + employeeId,
                    offset.get(StartupOptionUtil.REDIS_MS_BINLOG_FILE_NAME_OFFSET_BINLOG_FILE_NAME_LAST_TABLE));
            // what the next start reads back
            BinlogOffsetValue offsetValue = StartupOptionUtil.getBinlogOffsetValue(redisConfig, null);
            assertEquals(offset.get(StartupOptionUtil.REDIS_MS_BINLOG_FILE_NAME_OFFSET_BINLOG_FILE_NAME), offsetValue.getFile());
            assertEquals(Long.parseLong(offset.get(StartupOptionUtil.REDIS_MS_BINLOG_FILE_NAME_OFFSET_BINLOG_OFFSET_VALUE)), offsetValue.getPos());
        }
    }

    /**
     * Counts server connections running Binlog Dump. Failures are rethrown unchecked so the method
     * can run inside waitFor's BooleanSupplier.
     */
    static int binlogReaders(Statement statement) {
        try (ResultSet resultSet = statement.executeQuery(
                "select count(*) from information_schema.processlist where command like 'Binlog Dump%'")) {
            resultSet.next();
            return resultSet.getInt(1);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Waits for the topic to appear and asserts it has three partitions. It then reads every
     * partition from the start until count records arrive or 60 seconds pass.
     */
    static List<ConsumerRecord<String, String>> consume(String topic, int count) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("bootstrap.servers", "127.0.0.1:9092");
        try (AdminClient adminClient = AdminClient.create(properties)) {
            waitFor(() -> {
                try {
                    return adminClient.listTopics().names().get().contains(topic);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            assertEquals(3, adminClient.describeTopics(Collections.singleton(topic)).allTopicNames().get()
                    .get(topic).partitions().size());
        }
        List<ConsumerRecord<String, String>> records = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer())) {
            // Partitions are assigned by hand rather than through a consumer group, so no group id
            // is needed and the seek can go straight to the beginning.
            List<TopicPartition> partitions = IntStream.range(0, 3).mapToObj(i -> new TopicPartition(topic, i)).collect(Collectors.toList());
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            long deadline = System.currentTimeMillis() + 60_000;
            while (records.size() < count && System.currentTimeMillis() < deadline) {
                consumer.poll(Duration.ofMillis(500)).forEach(records::add);
            }
        }
        // Fewer records than expected by the deadline fail here.
        assertEquals(count, records.size());
        return records;
    }

    static String header(ConsumerRecord<String, String> record, String key) {
        // lastHeader returns null for a missing key, so a missing header fails this call with a
        // NullPointerException.
        return new String(record.headers().lastHeader(key).value(), StandardCharsets.UTF_8);
    }

    /**
     * Polls every 500 ms and fails with "timed out" once 120 seconds have passed without the
     * condition holding.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(500);
        }
    }
}
