/*
 * Supplies the checkpoint root and the latest completed checkpoint on a Hadoop FileSystem,
 * implementing two checkpoint configuration interfaces. create joins defaultFs and contextPath
 * into the root. It then scans one level of job directories for checkpoint directories that hold
 * the metadata file and keeps the newest by modification time. If the root is missing or nothing
 * qualifies, getSavepointPath returns null. Instances come only from create, which sets every
 * field once.
 */
package com.synefen.flink.streaming.cores.properties.impls;

import com.synefen.flink.streaming.cores.properties.CheckpointConfigProperty;

import java.io.IOException;

import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HdfsCheckpointConfigPropertyImpl<br/>
 * 基于HDFS(Hadoop FileSystem)的Checkpoint配置
 */
public class HdfsCheckpointConfigPropertyImpl implements CheckpointConfigProperty,
        com.synefen.flink.core.properties.CheckpointConfigProperty {
    private static final Logger logger = LoggerFactory.getLogger(HdfsCheckpointConfigPropertyImpl.class);

    /**
     * CheckPoint存储地址(defaultFs + contextPath)
     */
    private String checkPointLocation;
    /**
     * 最后一个有效CP的路径
     */
    private String lastCheckpointPath;
    /**
     * Flink参数
     */
    private ParameterTool parameterTool;

    @Override
    public String getSavepointPath() {
        return lastCheckpointPath;
    }

    @Override
    public String getCheckpointPath() {
        return checkPointLocation;
    }

    @Override
    public ParameterTool getArgParameter() {
        return parameterTool;
    }

    /**
     * Private, so instances come only from create.
     */
    private HdfsCheckpointConfigPropertyImpl() {
    }

    public static HdfsCheckpointConfigPropertyImpl create(Configuration conf, String defaultFs, String contextPath) throws IOException {
        // Without a ParameterTool, getArgParameter returns null.
        return create(conf, defaultFs, contextPath, null);
    }

    /**
     * 创建对象: 在checkpoint目录下查找最新的包含_metadata的chk目录作为SavePoint
     */
    public static HdfsCheckpointConfigPropertyImpl create(Configuration conf, String defaultFs, String contextPath,
                                                          ParameterTool parameterTool) throws IOException {
        Path checkPointDir = new Path(new Path(defaultFs), contextPath);
        HdfsCheckpointConfigPropertyImpl property = new HdfsCheckpointConfigPropertyImpl();
        property.checkPointLocation = checkPointDir.toString();
        property.parameterTool = parameterTool;
        logger.info("指定的CP路径={}", property.checkPointLocation);

        // The file system implementation is chosen from the path's scheme and the Hadoop
        // configuration.
        FileSystem fileSystem = checkPointDir.getFileSystem(conf);
        if (!fileSystem.exists(checkPointDir)) {
            return property;
        }
        FileStatus lastCheckpoint = null;
        for (FileStatus jobDir : fileSystem.listStatus(checkPointDir)) {
            // Plain files at the root level are ignored; only job directories are searched.
            if (!jobDir.isDirectory()) {
                continue;
            }
            for (FileStatus chkDir : fileSystem.listStatus(jobDir.getPath())) {
                // Directories without the metadata file are skipped as incomplete. Choice is by
                // time, not number: chk-5 at time 100 beats chk-9 at time 90. On equal times the
                // one listed first stays.
                if (chkDir.isDirectory()
                        && chkDir.getPath().getName().startsWith(CheckpointConfigProperty.DYNAMIC_CHK_PREFIX)
                        && fileSystem.exists(new Path(chkDir.getPath(), CheckpointConfigProperty.CHECK_POINT_META))
                        && (lastCheckpoint == null || chkDir.getModificationTime() > lastCheckpoint.getModificationTime())) {
                    lastCheckpoint = chkDir;
                }
            }
        }
        // Stays null when no qualifying checkpoint was found.
        if (lastCheckpoint != null) {
            property.lastCheckpointPath = lastCheckpoint.getPath().toString();
        }
        logger.info("上次checkpoint的目录位置={};", property.lastCheckpointPath);
        return property;
    }
}
