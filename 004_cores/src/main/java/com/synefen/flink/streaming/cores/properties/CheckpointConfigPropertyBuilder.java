/*
 * Builds a checkpoint configuration from the checkpoint.mode property. In file mode it wraps the
 * configured disk location. In hdfs mode it builds a Hadoop Configuration and passes it, with the
 * default filesystem and the checkpoint context path, to the HDFS implementation. Both modes
 * receive the command-line arguments unchanged.
 */
package com.synefen.flink.streaming.cores.properties;

import com.synefen.flink.streaming.cores.properties.impls.DiskCheckpointConfigPropertyImpl;
import com.synefen.flink.streaming.cores.properties.impls.HdfsCheckpointConfigPropertyImpl;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.hadoop.conf.Configuration;

/**
 * checkpoint配置属性 构造器
 */
public class CheckpointConfigPropertyBuilder {

    /**
     * 构造 checkpoint 配置属性
     *
     * @param properties 配置文件属性
     * @param args       命令输入参数
     * @return
     */
    public static CheckpointConfigProperty build(Properties properties, ParameterTool args) throws IOException {
        // Stays null, and is returned as null, when the mode is neither file nor hdfs; a missing
        // mode property makes the switch on a null String throw NullPointerException.
        CheckpointConfigProperty property = null;
        String mode = properties.getProperty(StreamingConfigConstants.CHECKPOINT_MODE);
        switch (mode) {
            case StreamingConfigConstants.CHECKPOINT_MODE_VALUE_FILE:
                property = DiskCheckpointConfigPropertyImpl.create(properties.getProperty(StreamingConfigConstants.DISK_CHECKPOINT_LOCATION), args);
                break;
            case StreamingConfigConstants.CHECKPOINT_MODE_VALUE_HDFS:
                String coreSiteConfig = properties.getProperty(StreamingConfigConstants.HDFS_CONF);
                // Registered as a default resource before the Configuration is created, so the new
                // instance loads that file; the registration is global to Hadoop's Configuration
                // class in this JVM.
                Configuration.addDefaultResource(coreSiteConfig);
                Configuration conf = new Configuration();
                // Each of the four keys set below overrides the loaded resource only when its
                // property is non-empty; otherwise any value from the resource is kept.
                if (!StringUtils.isEmpty(properties.getProperty(StreamingConfigConstants.HDFS_DEFAULT_FS))) {
                    conf.set(StreamingConfigConstants.HDFS_DEFAULT_FS, properties.getProperty(StreamingConfigConstants.HDFS_DEFAULT_FS));
                }
                if (!StringUtils.isEmpty(properties.getProperty(StreamingConfigConstants.HDFS_CHECKPOINT_CONTEXT_PATH))) {
                    conf.set(StreamingConfigConstants.HDFS_CHECKPOINT_CONTEXT_PATH, properties.getProperty(StreamingConfigConstants.HDFS_CHECKPOINT_CONTEXT_PATH));
                }
                if (!StringUtils.isEmpty(properties.getProperty(StreamingConfigConstants.HDFS_IPC_MAXIMUM_DATA_LENGTH))) {
                    conf.set(StreamingConfigConstants.HDFS_IPC_MAXIMUM_DATA_LENGTH, properties.getProperty(StreamingConfigConstants.HDFS_IPC_MAXIMUM_DATA_LENGTH));
                }
                if (!StringUtils.isEmpty(properties.getProperty(StreamingConfigConstants.HDFS_IPC_MAXIMUM_RESPONSE_LENGTH))) {
                    conf.set(StreamingConfigConstants.HDFS_IPC_MAXIMUM_RESPONSE_LENGTH, properties.getProperty(StreamingConfigConstants.HDFS_IPC_MAXIMUM_RESPONSE_LENGTH));
                }
                // Reads the values back from conf, so the filesystem and path passed on come from
                // the properties when given and from the resource file otherwise.
                property = HdfsCheckpointConfigPropertyImpl.create(
                        conf,
                        conf.get(StreamingConfigConstants.HDFS_DEFAULT_FS),
                        conf.get(StreamingConfigConstants.HDFS_CHECKPOINT_CONTEXT_PATH),
                        args);
                break;
        }

        return property;
    }
}
