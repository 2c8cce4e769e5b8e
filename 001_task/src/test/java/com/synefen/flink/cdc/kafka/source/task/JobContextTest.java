/*
 * Starts a JobContext from command-line arguments for job job1 in the dev environment with hdfs
 * checkpoint mode, and checks that the checkpoint path comes from the settings shipped with the
 * job.
 */
package com.synefen.flink.cdc.kafka.source.task;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JobContextTest {

    @Test
    void hdfsCheckpointModeStartsFromTheShippedSettings() throws Exception {
        JobContext jobContext = JobContext.create(Application.settings(
                new String[]{"--PARAM_JOB_ID", "job1", "--PARAM_ENV", "dev", "--checkpoint.mode", "hdfs"}));

        assertEquals("file:/tmp/flink-checkpoints", jobContext.getConfigProperty().getCheckpointPath());
    }
}
