package com.synefen.flink.cdc.kafka.source.task;

import java.io.InputStream;

import org.apache.flink.api.java.utils.ParameterTool;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JobContextTest {

    @Test
    void hdfsCheckpointModeStartsFromTheShippedSettings() throws Exception {
        ParameterTool parameterTool;
        try (InputStream inputStream = Application.class.getClassLoader().getResourceAsStream(Application.SETTINGS_FILE)) {
            parameterTool = ParameterTool.fromPropertiesFile(inputStream).mergeWith(ParameterTool.fromArgs(
                    new String[]{"--PARAM_JOB_ID", "job1", "--PARAM_ENV", "dev", "--checkpoint.mode", "hdfs"}));
        }
        JobContext jobContext = JobContext.create(parameterTool);

        assertEquals("file:/tmp/flink-checkpoints", jobContext.getConfigProperty().getCheckpointPath());
    }
}
