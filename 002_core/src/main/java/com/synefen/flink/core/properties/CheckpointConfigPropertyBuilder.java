/*
 * Turns job Properties into a CheckpointConfigProperty. The checkpoint.mode value picks either the
 * disk implementation, given a local directory, or the HDFS one, given a Hadoop Configuration
 * built from a core-site file plus optional overrides. Any other mode value leaves the result
 * null.
 */
package com.synefen.flink.core.properties;

import com.synefen.flink.core.properties.impls.DiskCheckpointConfigPropertyImpl;
import com.synefen.flink.streaming.cores.properties.impls.HdfsCheckpointConfigPropertyImpl;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;

/**
 * 检查点的创建方法
 */
public class CheckpointConfigPropertyBuilder
{
    /**
     * 创建hdfs或disk的CheckPoint对象
     *
     * @param props
     * @return
     */
    public static CheckpointConfigProperty build(Properties props)
            throws IOException
    {
        CheckpointConfigProperty checkpointConfigProperty = null;
        String storePrefix = props.getProperty(StreamingConfigConstants.CHECKPOINT_MODE);
        switch (storePrefix)
        {
            case StreamingConfigConstants.CHECKPOINT_MODE_VALUE_FILE:
                String diskCheckpointLocation = props.getProperty(StreamingConfigConstants.DISK_CHECKPOINT_LOCATION);
                checkpointConfigProperty = DiskCheckpointConfigPropertyImpl.create(diskCheckpointLocation);
                break;
            case StreamingConfigConstants.CHECKPOINT_MODE_VALUE_HDFS:
                String coreSite = props.getProperty(StreamingConfigConstants.HDFS_CONF);
                // addDefaultResource registers the file for every Configuration created
                // afterwards, so it has to run before new Configuration for that file to be loaded
                // into conf.
                Configuration.addDefaultResource(coreSite);
                Configuration conf = new Configuration();
                // Each override is applied only when the property is non-empty; otherwise whatever
                // the core-site file set for that key stays in effect.
                if (!StringUtils.isEmpty(props.getProperty(StreamingConfigConstants.HDFS_DEFAULT_FS)))
                {
                    conf.set(StreamingConfigConstants.HDFS_DEFAULT_FS, props.getProperty(StreamingConfigConstants.HDFS_DEFAULT_FS));
                }
                if (!StringUtils.isEmpty(props.getProperty(StreamingConfigConstants.HDFS_CHECKPOINT_CONTEXT_PATH)))
                {
                    conf.set(StreamingConfigConstants.HDFS_CHECKPOINT_CONTEXT_PATH, props.getProperty(StreamingConfigConstants.HDFS_CHECKPOINT_CONTEXT_PATH));
                }
                if (!StringUtils.isEmpty(props.getProperty(StreamingConfigConstants.HDFS_IPC_MAXIMUM_DATA_LENGTH)))
                {
                    conf.set(StreamingConfigConstants.HDFS_IPC_MAXIMUM_DATA_LENGTH, props.getProperty(StreamingConfigConstants.HDFS_IPC_MAXIMUM_DATA_LENGTH));
                }
                if (!StringUtils.isEmpty(props.getProperty(StreamingConfigConstants.HDFS_IPC_MAXIMUM_RESPONSE_LENGTH)))
                {
                    conf.set(StreamingConfigConstants.HDFS_IPC_MAXIMUM_RESPONSE_LENGTH, props.getProperty(StreamingConfigConstants.HDFS_IPC_MAXIMUM_RESPONSE_LENGTH));
                }
                // The filesystem and context path are read back from conf rather than from props,
                // so they come from the properties when given and from the core-site file
                // otherwise.
                checkpointConfigProperty = HdfsCheckpointConfigPropertyImpl.create(
                        conf,
                        conf.get(StreamingConfigConstants.HDFS_DEFAULT_FS),
                        conf.get(StreamingConfigConstants.HDFS_CHECKPOINT_CONTEXT_PATH)
                );
                break;
        }
        return checkpointConfigProperty;
    }
}
