/*
 * Holds the property key names and checkpoint mode values read from the job's Properties. The HDFS
 * keys equal Hadoop's own setting names, so the builder copies them into a Hadoop Configuration
 * unchanged.
 */
package com.synefen.flink.cdc.kafka.source.task.proerpties;

public class Constants {
    /**
     * Its value picks the builder's branch and must be one of the two mode values below, or no
     * checkpoint setting is built.
     */
    public final static String CHECKPOINT_MODE = "checkpoint.mode";
    /** 本地磁盘 **/
    public final static String CHECKPOINT_MODE_VALUE_FILE = "file";

    public final static String DISK_CHECKPOINT_LOCATION = "checkpoint.disk.location";

    /**  HDFS **/
    public final static String CHECKPOINT_MODE_VALUE_HDFS = "hdfs";

    public final static String HDFS_DEFAULT_FS = "fs.defaultFS";

    /**
     * Names the Hadoop resource file that the builder registers as a default before reading
     * fs.defaultFS and the context path.
     */
    public final static String HDFS_CONF = "checkpoint.hdfs.config";

    /**
     * Passed with fs.defaultFS to the HDFS checkpoint setting, and an empty value leaves whatever
     * the resource file gives.
     */
    public final static String HDFS_CHECKPOINT_CONTEXT_PATH = "hdfs.checkpoint.contextPath";

    /**
     * Both IPC limits are copied into the Hadoop Configuration only when non-empty, and otherwise
     * Hadoop's defaults or the resource file apply.
     */
    public final static String HDFS_IPC_MAXIMUM_DATA_LENGTH = "ipc.maximum.data.length";

    public final static String HDFS_IPC_MAXIMUM_RESPONSE_LENGTH = "ipc.maximum.response.length";

    public final static String KAFKA_BOOTSTRAP_SERVER = "kafka.bootstrap.server";
    public final static String KAFKA_CDC_TOPIC_PREFIX = "kafka.cdc.topic.prefix";

    public final static String KAFKA_CONSUMER_GROUP_ID = "kafka.consumer.group.id";

    public final static String JOB_NAME = "job.name";

    /** 捕获binlog的数据库 **/
    public final static String DATABASE_HOST_NAME = "database.hostname";
    public final static String DATABASE_PORT = "database.port";
    public final static String DATABASE_USER_NAME = "database.username";
    public final static String DATABASE_PASSWORD = "database.password";
    public final static String DATABASE_DB_LIST = "database.db-list";
    public final static String DATABASE_TABLE_LIST = "database.table-list";
    public final static String DATABASE_SERVER_ID = "database.server-id";
    public final static String DATABASE_CONNECT_TIMEOUT = "database.connect-timeout";
    public final static String DATABASE_CONNECTION_TIME_ZONE = "database.connection-time-zone";

    /** Redis **/
    public final static String REDIS_HOST = "redis.host";
    public final static String REDIS_PORT = "redis.port";
    public final static String REDIS_PASSWORD = "redis.password";

    /** 组织信息(tenant_organizations)所在的数据库 **/
    public final static String JDBC_DRIVER_CLASS_NAME = "jdbc.driver-class-name";
    public final static String JDBC_URL = "jdbc.url";
    public final static String JDBC_USER_NAME = "jdbc.username";
    public final static String JDBC_PASSWORD = "jdbc.password";
}
