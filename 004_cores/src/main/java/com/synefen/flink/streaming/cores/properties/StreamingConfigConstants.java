/*
 * Names the property keys read from the streaming job configuration, grouped into checkpoint
 * storage, Kafka and job settings. It also holds the prefixes that mark the protocol of a job data
 * location.
 */
package com.synefen.flink.streaming.cores.properties;

public class StreamingConfigConstants {
    /**
     * checkpoint 实现 模式 :file or hdfs
     */
    public final static String CHECKPOINT_MODE = "checkpoint.mode";

    /**
     * Compared against checkpoint.mode in CheckpointConfigPropertyBuilder; the match is exact and
     * case-sensitive, so File selects neither branch.
     */
    public final static String CHECKPOINT_MODE_VALUE_FILE = "file";
    public final static String CHECKPOINT_MODE_VALUE_HDFS = "hdfs";

    ///////////////////////////////////////////////
    // 当CHECKPOINT_MODE=file时，生效
    ///////////////////////////////////////////////
    public final static String DISK_CHECKPOINT_LOCATION = "checkpoint.disk.location";

    ///////////////////////////////////////////////
    //当CHECKPOINT_MODE=hdfs 时，生效
    ///////////////////////////////////////////////
    public final static String HDFS_DEFAULT_FS = "fs.defaultFS";
    /**
     * In hdfs mode these keys are looked up in the properties, and all except
     * checkpoint.hdfs.config are copied into the Hadoop Configuration under the same names.
     * fs.defaultFS and the ipc keys therefore have to keep Hadoop's own spelling to take effect.
     */
    public final static String HDFS_CONF = "checkpoint.hdfs.config";
    public final static String HDFS_CHECKPOINT_CONTEXT_PATH = "hdfs.checkpoint.contextPath";

    public final static String HDFS_IPC_MAXIMUM_DATA_LENGTH = "ipc.maximum.data.length";

    public final static String HDFS_IPC_MAXIMUM_RESPONSE_LENGTH = "ipc.maximum.response.length";


    /////////////////////////////////////////////
    // kafka
    ////////////////////////////////////////////
    public final static String KAFKA_BOOTSTRAP_SERVER = "kafka.bootstrap.server";
    /**
     * dbz cdc topic 前缀
     */
    public final static String KAFKA_CDC_TOPIC_PREFIX = "kafka.cdc.topic.prefix";
    /**
     * task 使用的消费组
     */
    public final static String KAFKA_CONSUMER_GROUP_ID = "kafka.consumer.group.id";
    /////////////////////////////////////////////
    // 作业运行配置
    ////////////////////////////////////////////

    /**
     * 作业名称
     */
    public final static String JOB_NAME = "job.name";

    /**
     * 文件协议
     */
    public final static String JOB_DATA_PROTOCOL_PREFIX_FILEPATH = "file:";

    /**
     * 类路径协议
     */
    public final static String JOB_DATA_PROTOCOL_PREFIX_CLASSPATH = "classpath:";

    /**
     * net资源协议
     */
    public final static String JOB_DATA_PROTOCOL_PREFIX_HTTP = "http";
}
