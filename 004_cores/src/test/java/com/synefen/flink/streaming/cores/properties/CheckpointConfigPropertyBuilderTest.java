/*
 * Tests how CheckpointConfigPropertyBuilder turns checkpoint properties into a checkpoint path and
 * a savepoint path. It covers file mode under a storage root taken from a system property, and
 * hdfs mode through a Hadoop file system. A helper lays out job/chk-n folders with chosen
 * modification times. Each test expects the savepoint to be the newest chk folder that holds
 * _metadata, skipping newer folders without it.
 */
package com.synefen.flink.streaming.cores.properties;

import com.synefen.flink.streaming.cores.utils.StorageUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.flink.api.java.utils.ParameterTool;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class CheckpointConfigPropertyBuilderTest {

    /** a job's checkpoint folder: chk-n, with or without _metadata, modified at the given time */
    public static File checkpoint(File root, String job, String chk, boolean metadata, long modified) throws Exception {
        File chkDir = new File(root, job + "/" + chk);
        Files.createDirectories(chkDir.toPath());
        if (metadata) {
            Files.createFile(new File(chkDir, "_metadata").toPath());
        }
        // Times are set after the _metadata file and the chk folder are created, since creating
        // them would otherwise move the folders' times to now.
        chkDir.setLastModified(modified);
        chkDir.getParentFile().setLastModified(modified);
        return chkDir;
    }

    @Test
    void fileModeFindsTheNewestCheckpointWithMetadataUnderTheStorageRoot(@TempDir Path root) throws Exception {
        // The storage root comes from a JVM system property, cleared in the finally block so later
        // tests do not inherit it.
        System.setProperty(StorageUtil.STORAGE_ROOT, root.toString());
        File location = root.resolve("cdc_job").toFile();
        checkpoint(location, "job-a", "chk-1", true, 1_000_000L);
        File newest = checkpoint(location, "job-b", "chk-5", true, 2_000_000L);
        // job-c is the newest but has no _metadata, so job-b's chk-5 must win.
        checkpoint(location, "job-c", "chk-9", false, 3_000_000L);

        Properties properties = new Properties();
        properties.setProperty(StreamingConfigConstants.CHECKPOINT_MODE, "file");
        properties.setProperty(StreamingConfigConstants.DISK_CHECKPOINT_LOCATION, "cdc_job");
        ParameterTool args = ParameterTool.fromArgs(new String[]{"--PARAM_JOB_ID", "1"});
        CheckpointConfigProperty property;
        try {
            property = CheckpointConfigPropertyBuilder.build(properties, args);
        } finally {
            System.clearProperty(StorageUtil.STORAGE_ROOT);
        }

        assertEquals("file:///" + location.getPath(), property.getCheckpointPath());
        assertEquals("file:///" + newest.getPath(), property.getSavepointPath());
        assertEquals(args, property.getArgParameter());
    }

    @Test
    void hdfsModeFindsItThroughHadoopFileSystem(@TempDir Path root) throws Exception {
        File location = root.resolve("hdfs").toFile();
        checkpoint(location, "job-a", "chk-3", true, 2_000_000L);
        File newest = checkpoint(location, "job-b", "chk-4", true, 3_000_000L);
        // chk-6 is newer than chk-4 in the same job but lacks _metadata, so chk-4 is expected.
        checkpoint(location, "job-b", "chk-6", false, 4_000_000L);

        Properties properties = new Properties();
        properties.setProperty(StreamingConfigConstants.CHECKPOINT_MODE, "hdfs");
        properties.setProperty(StreamingConfigConstants.HDFS_CONF, "core-site.xml");
        properties.setProperty(StreamingConfigConstants.HDFS_DEFAULT_FS, "file:///");
        properties.setProperty(StreamingConfigConstants.HDFS_CHECKPOINT_CONTEXT_PATH, location.getPath());
        CheckpointConfigProperty property = CheckpointConfigPropertyBuilder.build(properties, ParameterTool.fromArgs(new String[0]));

        assertEquals("file:" + location.getPath(), property.getCheckpointPath());
        assertEquals("file:" + newest.getPath(), property.getSavepointPath());
    }
}
