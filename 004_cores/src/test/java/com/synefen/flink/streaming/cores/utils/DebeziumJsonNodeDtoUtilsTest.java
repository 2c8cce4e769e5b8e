/*
 * Tests DebeziumJsonNodeDtoUtils on small Debezium-style change events. It checks how translate
 * picks the operation and record key, and how getParameters flattens before, after and source
 * fields into prefixed entries with typed values. It also checks the order in which
 * getLastSyncTimeValue looks for a sync time.
 */
package com.synefen.flink.streaming.cores.utils;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.synefen.event.core.enums.OperatorType;
import com.synefen.event.core.exceptions.IllegalArgumentEventException;
import com.synefen.flink.streaming.cores.dtos.DebeziumJsonNodeDto;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DebeziumJsonNodeDtoUtilsTest {
    static final String SOURCE = "{\"db\":\"d1\",\"table\":\"t1\",\"ts_ms\":1700000000000}";

    /**
     * Wraps before and after in an envelope with op, a fixed source and ts_ms 5, and asks for the
     * key field named Id.
     */
    static DebeziumJsonNodeDto translate(String op, String before, String after) throws Exception {
        return DebeziumJsonNodeDtoUtils.translate(new ObjectMapper().readTree(String.format(
                "{\"op\":\"%s\",\"before\":%s,\"after\":%s,\"source\":%s,\"ts_ms\":5}", op, before, after, SOURCE)), "Id");
    }

    @Test
    void translateTakesTheKeyFromAfterOrFromBeforeOnDelete() throws Exception {
        // Key lookup ignores case: Id matches id here and ID below; numeric keys come back as
        // text.
        DebeziumJsonNodeDto insert = translate("c", "null", "{\"id\":12,\"name\":\"a\"}");
        assertEquals("12", insert.getKey());
        assertEquals(OperatorType.INSERT, insert.getOperatorType());
        assertEquals(5L, insert.getTs_ms());

        // For an update the key is read from after, so k2 and not k1.
        DebeziumJsonNodeDto update = translate("u", "{\"ID\":\"k1\"}", "{\"ID\":\"k2\"}");
        assertEquals("k2", update.getKey());
        assertEquals(OperatorType.UPDATE, update.getOperatorType());

        DebeziumJsonNodeDto delete = translate("d", "{\"id\":\"k3\"}", "null");
        assertEquals("k3", delete.getKey());
        assertEquals(OperatorType.DELETE, delete.getOperatorType());

        // When after lacks the key field the key is null, with no fallback to before.
        assertNull(translate("u", "{\"id\":\"k4\"}", "{\"name\":\"x\"}").getKey());
        // An empty op is rejected with IllegalArgumentEventException.
        assertThrows(IllegalArgumentEventException.class, () -> translate("", "null", "{\"id\":1}").getOperatorType());
    }

    @Test
    void parametersArePrefixedByPartAndCarryThePrimaryKey() throws Exception {
        Map<String, Object> parameters = translate("u", "{\"id\":\"k1\",\"age\":3,\"vip\":true}",
                "{\"id\":\"k1\",\"age\":4,\"vip\":false,\"remark\":null,\"big\":9007199254740993,\"score\":1.5,"
                        + "\"update_time\":1700000000000,\"birth_date\":86400000,\"created_time\":\"2024-05-06T07:08:09Z\"}").getParameters("pk");
        // Each field is keyed as part.name, while op, ts_ms and the given primary key name stay
        // unprefixed.
        assertEquals(3, parameters.get("before.age"));
        assertEquals(4, parameters.get("after.age"));
        // 9007199254740993 exceeds the range a double holds exactly, so it must survive as a long.
        assertEquals(9007199254740993L, parameters.get("after.big"));
        assertEquals(1.5, parameters.get("after.score"));
        // time- and date-named numbers are the record's dates; other time fields keep their text
        assertEquals(new Date(1700000000000L), parameters.get("after.update_time"));
        assertEquals(new Date(86400000L), parameters.get("after.birth_date"));
        assertEquals("2024-05-06T07:08:09Z", parameters.get("after.created_time"));
        assertEquals(false, parameters.get("after.vip"));
        assertNull(parameters.get("after.remark"));
        assertEquals("k1", parameters.get("after.id"));
        assertEquals("d1", parameters.get("source.db"));
        assertEquals("u", parameters.get("op"));
        assertEquals("k1", parameters.get("pk"));
        assertEquals(5L, parameters.get("ts_ms"));
    }

    @Test
    void lastSyncTimeTakesLastModifiedThenOtherTimeFieldsThenSourceTsMs() {
        // lastModified wins over created_time even though 300 is larger.
        assertEquals(new Date(100), DebeziumJsonNodeDtoUtils.getLastSyncTimeValue(JSONObject.parseObject(
                "{\"after\":{\"created_time\":300,\"lastModified\":100},\"source\":" + SOURCE + "}")));
        // Without lastModified, gmt_updated_time 200 is taken over created_time 300.
        assertEquals(new Date(200), DebeziumJsonNodeDtoUtils.getLastSyncTimeValue(JSONObject.parseObject(
                "{\"after\":{\"created_time\":300,\"gmt_updated_time\":200},\"source\":" + SOURCE + "}")));
        // With after null, before is searched and CreatedTime matches despite its casing.
        assertEquals(new Date(300), DebeziumJsonNodeDtoUtils.getLastSyncTimeValue(JSONObject.parseObject(
                "{\"after\":null,\"before\":{\"CreatedTime\":300},\"source\":" + SOURCE + "}")));
        // No time field at all falls back to source ts_ms.
        assertEquals(new Date(1700000000000L), DebeziumJsonNodeDtoUtils.getLastSyncTimeValue(JSONObject.parseObject(
                "{\"after\":{\"name\":\"x\"},\"source\":" + SOURCE + "}")));
        // a time field that is no number: the current time
        Date now = new Date();
        // now is captured before the call, so a result not before it shows the current time was
        // used.
        assertFalse(DebeziumJsonNodeDtoUtils.getLastSyncTimeValue(JSONObject.parseObject(
                "{\"after\":{\"lastModified\":\"yesterday\"},\"source\":" + SOURCE + "}")).before(now));
    }
}
