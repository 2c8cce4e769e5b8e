package com.synefen.flink.cdc.kafka.source.task.proerpties;

public class Constants {
    public final static String CHECKPOINT_MODE = "checkpoint.mode";
    /** 本地磁盘 **/
    public final static String CHECKPOINT_MODE_VALUE_FILE = "file";

    public final static String DISK_CHECKPOINT_LOCATION = "checkpoint.disk.location";

    /**  HDFS **/
    public final static String CHECKPOINT_MODE_VALUE_HDFS = "hdfs";

    public final static String HDFS_DEFAULT_FS = "fs.defaultFS";

    public final static String HDFS_CONF = "checkpoint.hdfs.config";

    public final static String HDFS_CHECKPOINT_CONTEXT_PATH = "hdfs.checkpoint.contextPath";

    public final static String HDFS_IPC_MAXIMUM_DATA_LENGTH = "ipc.maximum.data.length";

    public final static String HDFS_IPC_MAXIMUM_RESPONSE_LENGTH = "ipc.maximum.response.length";

    public final static String KAFKA_BOOTSTRAP_SERVER = "kafka.bootstrap.server";
    public final static String KAFKA_CDC_TOPIC_PREFIX = "kafka.cdc.topic.prefix";

    public final static String KAFKA_CONSUMER_GROUP_ID = "kafka.consumer.group.id";

    public final static String JOB_NAME = "job.name";
}
