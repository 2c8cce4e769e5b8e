package com.synefen.flink.streaming.cores;

import com.synefen.flink.streaming.cores.properties.CheckpointConfigProperty;

import java.io.Serializable;
import java.util.Map;

/**
 * 流处理程序程序上下文
 */
public interface CoreJobContext extends Serializable {

    /**
     * 取得Job名称
     *
     * @return
     */
    String getName();

    /**
     * 取得checkpoint属性
     *
     * @return
     */
    CheckpointConfigProperty getConfigProperty();

    /**
     * 取得flinkConfig
     *
     * @return
     */
    Map<String, String> getFlinkConfig();
}
