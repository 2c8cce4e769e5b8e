/*
 * Describes what a streaming job exposes, its name and its checkpoint settings, and is
 * serializable so it can travel with the job.
 */
package com.synefen.flink.core;

import com.synefen.flink.core.properties.CheckpointConfigProperty;

import java.io.Serializable;

public interface CoreJobContext extends Serializable
{
    /**
     * 获取jobName名称
     *
     * @return
     */
    public String getName();

    /**
     * 获取checkpoint配置信息
     *
     * @return
     */
    public CheckpointConfigProperty getConfigProperty();


}
