/*
 * Collects the whole job configuration into one object and keeps it in a static field. It holds
 * the job name, environment, Redis-statistics skip flag, checkpoint settings, the full parameter
 * map, the MySQL CDC source settings and the Kafka settings. getInstance returns null until create
 * has run, and each call to create replaces the previous instance. Lombok @Data supplies the
 * getters and setters used while filling it.
 */
package com.synefen.flink.cdc.kafka.source.task;

import com.synefen.flink.cdc.kafka.source.task.proerpties.CdcDatabaseSourceProperty;
import com.synefen.flink.cdc.kafka.source.task.proerpties.CheckpointConfigPropertyBuilder;
import com.synefen.flink.cdc.kafka.source.task.proerpties.Constants;
import com.synefen.flink.cdc.kafka.source.task.proerpties.KafkaConfigProperty;
import com.synefen.flink.streaming.cores.CoreJobContext;
import com.synefen.flink.streaming.cores.TableConstant;
import com.synefen.flink.streaming.cores.properties.CheckpointConfigProperty;

import java.io.IOException;
import java.util.Map;

import lombok.Data;
import org.apache.flink.api.java.utils.ParameterTool;

/**
 * 作业上下文(由启动类根据命令行参数和配置文件创建)
 */
@Data
public class JobContext implements CoreJobContext {
    /**
     * Assigned only at the end of create and read through getInstance, with no synchronization.
     */
    private static JobContext instance;

    private String name;
    //当前环境
    private String env;
    //是否跳过redis统计
    private boolean skipBinlogRedisCalculated;
    private CheckpointConfigProperty configProperty;
    private CdcDatabaseSourceProperty databaseProperty;
    private KafkaConfigProperty kafkaConfigProperty;
    private Map<String, String> flinkConfig;

    public static JobContext getInstance() {
        return instance;
    }

    /**
     * @param parameterTool 配置文件与命令行参数(命令行优先)
     */
    public static JobContext create(ParameterTool parameterTool) throws IOException {
        JobContext jobContext = new JobContext();
        jobContext.setName(parameterTool.get(Constants.JOB_NAME));
        jobContext.setEnv(parameterTool.get(TableConstant.PARAM_ENV));
        // A missing parameter makes get return null, and equalsIgnoreCase(null) is false, so the
        // flag defaults to false. Only a case-insensitive match with the constant value enables
        // skipping.
        jobContext.setSkipBinlogRedisCalculated(TableConstant.PARAM_BINLOG_SKIP_REDIS_CALCULATE_VALUE
                .equalsIgnoreCase(parameterTool.get(TableConstant.PARAM_BINLOG_SKIP_REDIS_CALCULATE)));
        jobContext.setConfigProperty(CheckpointConfigPropertyBuilder.build(parameterTool.getProperties(), parameterTool));
        // The whole merged parameter set is kept as a map, so any setting, including ones without
        // a dedicated field, stays reachable from the context.
        jobContext.setFlinkConfig(parameterTool.toMap());

        CdcDatabaseSourceProperty databaseProperty = new CdcDatabaseSourceProperty();
        // getRequired, getInt and getLong without defaults all throw when the key is absent.
        // Password, server id and time zone use get and may stay null.
        databaseProperty.setHostName(parameterTool.getRequired(Constants.DATABASE_HOST_NAME));
        databaseProperty.setPort(parameterTool.getInt(Constants.DATABASE_PORT));
        databaseProperty.setUserName(parameterTool.getRequired(Constants.DATABASE_USER_NAME));
        databaseProperty.setPassword(parameterTool.get(Constants.DATABASE_PASSWORD));
        databaseProperty.setDbList(parameterTool.getRequired(Constants.DATABASE_DB_LIST));
        databaseProperty.setTableList(parameterTool.getRequired(Constants.DATABASE_TABLE_LIST));
        databaseProperty.setServerId(parameterTool.get(Constants.DATABASE_SERVER_ID));
        databaseProperty.setConnectTimeout(parameterTool.getLong(Constants.DATABASE_CONNECT_TIMEOUT));
        databaseProperty.setConnectionTimeZone(parameterTool.get(Constants.DATABASE_CONNECTION_TIME_ZONE));
        // The source takes the job name, so it is null here whenever JOB_NAME is unset.
        databaseProperty.setName(jobContext.getName());
        databaseProperty.setJobId(parameterTool.getRequired(TableConstant.PARAM_JOB_ID));
        jobContext.setDatabaseProperty(databaseProperty);

        KafkaConfigProperty kafkaConfigProperty = new KafkaConfigProperty();
        kafkaConfigProperty.setBootstrapServer(parameterTool.getRequired(Constants.KAFKA_BOOTSTRAP_SERVER));
        kafkaConfigProperty.setConsumerGroupId(parameterTool.getRequired(Constants.KAFKA_CONSUMER_GROUP_ID));
        kafkaConfigProperty.setCdcTopicPrefix(parameterTool.getRequired(Constants.KAFKA_CDC_TOPIC_PREFIX));
        jobContext.setKafkaConfigProperty(kafkaConfigProperty);

        // Published only after every required lookup has succeeded, so a failed lookup leaves any
        // earlier instance in place.
        instance = jobContext;
        return jobContext;
    }
}
