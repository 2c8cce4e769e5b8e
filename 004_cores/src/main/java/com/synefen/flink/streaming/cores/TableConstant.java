/*
 * Holds string constants shared by the streaming jobs: the name of the change-event operation
 * field and its codes, and the keys and default values of job parameters.
 */
package com.synefen.flink.streaming.cores;

public class TableConstant {
    /**
     * debezium json op 字段
     */
    public final static String OP = "op";

    /**
     * Two codes stand for inserts here; DebeziumJsonNodeDto maps any op other than d and u to
     * INSERT, so r and i end up alike there.
     */
    public final static String OP_INSERT = "r";
    public final static String OP_INSERT2 = "i";
    public final static String OP_UPDATE = "u";
    public final static String OP_DELETE = "d";

    /**
     * 作业Id名称
     */
    public final static String PARAM_JOB_ID_NAME = "PARAM_JOB_ID_NAME";

    /**
     * 作业Id
     */
    public final static String PARAM_JOB_ID = "PARAM_JOB_ID";

    /**
     * FlinkCDC 启动参数
     */
    public final static String CDC_STARTUP_OPTIONS = "CDC_STARTUP_OPTIONS";

    /**
     * 当前环境
     */
    public final static String PARAM_ENV = "PARAM_ENV";

    /**
     * 跳过redis统计
     */
    public final static String PARAM_BINLOG_SKIP_REDIS_CALCULATE = "PARAM_BINLOG_SKIP_REDIS_CALCULATE";
    public final static String PARAM_BINLOG_SKIP_REDIS_CALCULATE_VALUE = "skip-redis";

    /**
     * 默认取得binlog 开始偏移量
     */
    public final static String PARAM_BINLOG_STARTUP_OPTION = "PARAM_BINLOG_STARTUP_OPTION";
    public final static String PARAM_BINLOG_STARTUP_OPTION_VALUE = "initial";
}
