package com.synefen.flink.core.properties;

import java.io.Serializable;

/**
 * 检查点配置接口
 */
public interface CheckpointConfigProperty extends Serializable
{
    /**
     * checkpoint目录名前缀
     */
    public static final String DYNAMIC_CHK_PREFIX = "chk";
    /**
     * checkpoint元数据文件名
     */
    public static final String CHECK_POINT_META = "_metadata";

    /**
     * 恢复Savepoint和checkpoint的路径
     *
     * @return
     */
    public String getSavepointPath();

    /**
     * checkpoint的存储路径
     *
     * @return
     */
    public String getCheckpointPath();
}
