/*
 * Picks checkpoint storage from the checkpoint.mode property: hdfs builds a Hadoop Configuration
 * from a resource file plus optional overrides and passes on its filesystem address and context
 * path, while file names a disk store after the job id.
 */
package com.synefen.flink.cdc.kafka.source.task.proerpties;

import com.synefen.flink.streaming.cores.properties.CheckpointConfigProperty;
import com.synefen.flink.streaming.cores.properties.impls.DiskCheckpointConfigPropertyImpl;
import com.synefen.flink.streaming.cores.properties.impls.HdfsCheckpointConfigPropertyImpl;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.hadoop.conf.Configuration;

public class CheckpointConfigPropertyBuilder {
    /**
     * A null mode makes the string switch throw NullPointerException, and any other unknown mode
     * matches no case, so null is returned.
     */
    @SuppressWarnings({"Duplicates", "RedundantThrows"})
    public static CheckpointConfigProperty build(Properties properties, ParameterTool parameterTool) throws IOException {
        CheckpointConfigProperty checkpointConfigProperty = null;
        String mode = properties.getProperty(Constants.CHECKPOINT_MODE);
        switch (mode) {
            case Constants.CHECKPOINT_MODE_VALUE_HDFS:
                String coreSiteConfig = properties.getProperty(Constants.HDFS_CONF);
                // Default resources are static and apply to each Configuration made later in the
                // JVM, so this call must run before the constructor below.
                Configuration.addDefaultResource(coreSiteConfig);
                Configuration conf = new Configuration();
                // Blank overrides are skipped, so the resource file's values stay in force and the
                // get calls below return them.
                if (!StringUtils.isEmpty(properties.getProperty(Constants.HDFS_DEFAULT_FS)))
                    conf.set(Constants.HDFS_DEFAULT_FS, properties.getProperty(Constants.HDFS_DEFAULT_FS));
                if (!StringUtils.isEmpty(properties.getProperty(Constants.HDFS_CHECKPOINT_CONTEXT_PATH)))
                    conf.set(Constants.HDFS_CHECKPOINT_CONTEXT_PATH, properties.getProperty(Constants.HDFS_CHECKPOINT_CONTEXT_PATH));

                if (!StringUtils.isEmpty(properties.getProperty(Constants.HDFS_IPC_MAXIMUM_DATA_LENGTH)))
                    conf.set(Constants.HDFS_IPC_MAXIMUM_DATA_LENGTH, properties.getProperty(Constants.HDFS_IPC_MAXIMUM_DATA_LENGTH));

                if (!StringUtils.isEmpty(properties.getProperty(Constants.HDFS_IPC_MAXIMUM_RESPONSE_LENGTH)))
                    conf.set(Constants.HDFS_IPC_MAXIMUM_RESPONSE_LENGTH, properties.getProperty(Constants.HDFS_IPC_MAXIMUM_RESPONSE_LENGTH));

                checkpointConfigProperty = HdfsCheckpointConfigPropertyImpl.create(conf, conf.get(Constants.HDFS_DEFAULT_FS),
                        conf.get(Constants.HDFS_CHECKPOINT_CONTEXT_PATH), parameterTool);
                break;
            case Constants.CHECKPOINT_MODE_VALUE_FILE:
                // For PARAM_JOB_ID "42" the name is cdc_gt_ids_42, and an absent id yields
                // cdc_gt_ids_null.
                checkpointConfigProperty = DiskCheckpointConfigPropertyImpl.create(String.format("cdc_gt_ids_%s", properties.getProperty("PARAM_JOB_ID")), parameterTool);
                break;
        }
        return checkpointConfigProperty;
    }
}
