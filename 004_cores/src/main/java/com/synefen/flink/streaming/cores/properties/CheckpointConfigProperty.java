package com.synefen.flink.streaming.cores.properties;

import java.io.Serializable;

import org.apache.flink.api.java.utils.ParameterTool;

/**
 * checkpoint 配置文件属性
 */
public interface CheckpointConfigProperty extends Serializable {
    /**
     * burst 动态作业保存点路径前缀
     */
    final static String DYNAMIC_CHK_PREFIX = "chk";

    /**
     * 检查点文件名称
     */
    final static String CHECK_POINT_META = "_metadata";

    /**
     * 取得保存点位置
     *
     * @return
     */
    String getSavepointPath();

    /**
     * 取得检查点位置
     *
     * @return
     */
    String getCheckpointPath();

    /**
     * 取得命令行参数
     *
     * @return
     */
    ParameterTool getArgParameter();
}
