/*
 * Tests the core module's DebeziumJsonNodeDtoUtils.translate and CheckpointConfigPropertyBuilder.
 * translate receives a Debezium record with id as the key column, and the tests check the key, the
 * operation and the flattened parameters. The checkpoint test lays out three job directories with
 * one checkpoint each and checks that both file and hdfs modes pick the newest checkpoint that has
 * metadata.
 */
package com.synefen.flink.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.synefen.event.core.enums.OperatorType;
import com.synefen.flink.core.dtos.DebeziumJsonNodeDto;
import com.synefen.flink.core.properties.CheckpointConfigProperty;
import com.synefen.flink.core.properties.CheckpointConfigPropertyBuilder;
import com.synefen.flink.core.properties.StreamingConfigConstants;
import com.synefen.flink.core.utils.DebeziumJsonNodeDtoUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.synefen.flink.streaming.cores.properties.CheckpointConfigPropertyBuilderTest.checkpoint;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * 002's own copies: Debezium DTO and checkpoint settings.
 */
class CoreLibraryTest {

    /**
     * before and after are spliced in raw; the key column passed is id, while a record may spell
     * it ID.
     */
    static DebeziumJsonNodeDto translate(String op, String before, String after) throws Exception {
        return DebeziumJsonNodeDtoUtils.translate(new ObjectMapper().readTree(String.format(
                "{\"op\":\"%s\",\"before\":%s,\"after\":%s,\"source\":{\"db\":\"d1\"},\"ts_ms\":5}", op, before, after)), "id");
    }

    @Test
    void translateTakesTheKeyFromAfterOrFromBeforeOnDelete() throws Exception {
        // Op r maps to INSERT, and the key is found under ID in after, with the number 7 returned
        // as the text "7".
        DebeziumJsonNodeDto insert = translate("r", "null", "{\"ID\":7}");
        assertEquals("7", insert.getKey());
        assertEquals(OperatorType.INSERT, insert.getOperatorType());
        DebeziumJsonNodeDto update = translate("u", "{\"id\":\"a\",\"n\":1}",
                "{\"id\":\"b\",\"n\":2,\"big\":9007199254740993,\"end_time\":5,\"start_date\":6,\"time_note\":\"x\"}");
        // On update the key comes from after (b), not before (a).
        assertEquals("b", update.getKey());
        assertEquals(OperatorType.UPDATE, update.getOperatorType());
        DebeziumJsonNodeDto delete = translate("d", "{\"id\":\"c\"}", "null");
        // On delete after is null, so the key comes from before.
        assertEquals("c", delete.getKey());
        assertEquals(OperatorType.DELETE, delete.getOperatorType());
        // An empty op makes getOperatorType throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> translate("", "null", "{}").getOperatorType());

        // getParameters flattens each section into section.field entries and adds the key under
        // the given name, here pk.
        Map<String, Object> parameters = update.getParameters("pk");
        assertEquals(1, parameters.get("before.n"));
        // A number above 2^53 keeps its exact long value instead of being rounded.
        assertEquals(9007199254740993L, parameters.get("after.big"));
        // end_time and start_date numbers become Date values, while time_note's text stays a
        // string.
        assertEquals(new Date(5), parameters.get("after.end_time"));
        assertEquals(new Date(6), parameters.get("after.start_date"));
        assertEquals("x", parameters.get("after.time_note"));
        assertEquals("b", parameters.get("after.id"));
        assertEquals("d1", parameters.get("source.db"));
        assertEquals("b", parameters.get("pk"));
        // A delete has no after, so no after fields are present.
        assertNull(delete.getParameters("pk").get("after.id"));
    }

    @Test
    void fileAndHdfsModesFindTheNewestCheckpointWithMetadata(@TempDir Path root) throws Exception {
        File location = root.toFile();
        checkpoint(location, "job-a", "chk-1", true, 1_000_000L);
        File newest = checkpoint(location, "job-b", "chk-2", true, 2_000_000L);
        // chk-3 is the newest directory but is laid out without metadata, so chk-2 must be chosen.
        checkpoint(location, "job-c", "chk-3", false, 3_000_000L);

        Properties properties = new Properties();
        properties.setProperty(StreamingConfigConstants.CHECKPOINT_MODE, "file");
        properties.setProperty(StreamingConfigConstants.DISK_CHECKPOINT_LOCATION, location.getPath());
        CheckpointConfigProperty disk = CheckpointConfigPropertyBuilder.build(properties);
        assertEquals("file:///" + location.getPath(), disk.getCheckpointPath());
        assertEquals("file:///" + newest.getPath(), disk.getSavepointPath());

        properties.setProperty(StreamingConfigConstants.CHECKPOINT_MODE, "hdfs");
        properties.setProperty(StreamingConfigConstants.HDFS_CONF, "core-site.xml");
        properties.setProperty(StreamingConfigConstants.HDFS_DEFAULT_FS, "file:///");
        properties.setProperty(StreamingConfigConstants.HDFS_CHECKPOINT_CONTEXT_PATH, location.getPath());
        CheckpointConfigProperty hdfs = CheckpointConfigPropertyBuilder.build(properties);
        assertEquals("file:" + location.getPath(), hdfs.getCheckpointPath());
        assertEquals("file:" + newest.getPath(), hdfs.getSavepointPath());
    }
}
