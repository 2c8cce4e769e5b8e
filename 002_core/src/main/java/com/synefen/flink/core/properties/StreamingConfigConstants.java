/*
 * Keys and fixed values read from the job Properties, covering checkpoint storage, Kafka access,
 * the job name and the prefixes that say where job data is loaded from.
 */
package com.synefen.flink.core.properties;

/**
 * 流对象的配置常量
 */
public class StreamingConfigConstants
{
    /**
     * Flink的checkpoint生成模式(hdfs或file)
     */
    public static final String CHECKPOINT_MODE = "checkpoint.mode";
    /**
     * The two checkpoint.mode values that CheckpointConfigPropertyBuilder switches on; any other
     * value gives no checkpoint configuration.
     */
    public static final String CHECKPOINT_MODE_VALUE_FILE = "file";
    public static final String CHECKPOINT_MODE_VALUE_HDFS = "hdfs";
    /**
     * checkpoint.mode为file => 文件本地路径
     */
    public static final String DISK_CHECKPOINT_LOCATION = "checkpoint.disk.location";
    /**
     * checkpoint.mode为hdfs => 授权访问HDFS文件系统地址
     */
    public static final String HDFS_DEFAULT_FS = "fs.defaultFS";
    /**
     * checkpoint.mode为hdfs => hdfs的core-site.xml对应的文件路径
     */
    public static final String HDFS_CONF = "checkpoint.hdfs.config";
    /**
     * checkpoint.mode为hdfs => 存储路径
     */
    public static final String HDFS_CHECKPOINT_CONTEXT_PATH = "hdfs.checkpoint.contextPath";
    /**
     * Hadoop client keys; like fs.defaultFS and the context path, the builder copies each into the
     * Configuration under the same key, but only when the properties give a non-empty value.
     */
    public static final String HDFS_IPC_MAXIMUM_DATA_LENGTH = "ipc.maximum.data.length";
    public static final String HDFS_IPC_MAXIMUM_RESPONSE_LENGTH = "ipc.maximum.response.length";
    /**
     * Kafka地址
     */
    public static final String KAFKA_BOOTSTRAP_SERVER = "kafka.bootstrap.server";
    /**
     * CDC表的对应的topic名称前缀
     */
    public static final String KAFKA_CDC_TOPIC_PREFIX = "kafka.cdc.topic.prefix";
    /**
     * Kafka的消费者分组编号
     */
    public static final String KAFKA_CONSUMER_GROUP_ID = "kafka.consumer.group.id";
    /**
     * 数据源Json中作业名称对应的名称
     */
    public static final String JOB_NAME = "job.name";
    /**
     * 作业配置来源方式前缀(file:表示本地文件路径; classpath:表示从类路径中读取; http开头表示通过http接口读取)
     */
    public static final String JOB_DATA_PROTOCOL_PREFIX_FILEPATH = "file:";
    public static final String JOB_DATA_PROTOCOL_PREFIX_CLASSPATH = "classpath:";
    public static final String JOB_DATA_PROTOCOL_PREFIX_HTTP = "http";

}
