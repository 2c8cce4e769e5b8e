package com.synefen.flink.core;

/**
 * 表静态常量设置
 */
public class TableConstant
{
    /**
     * 记录的类型
     */
    public static final String OP = "op";
    /**
     * 插入操作
     */
    public static final String OP_INSERT = "r";
    /**
     * 插入操作
     */
    public static final String OP_INSERT2 = "i";
    /**
     * 更新操作
     */
    public static final String OP_UPDATE = "u";
    /**
     * 删除操作
     */
    public static final String OP_DELETE = "d";

    /**
     * 流任务的Id名称
     */
    public static final String PARAM_JOB_ID_NAME = "PARAM_JOB_ID_NAME";
}
