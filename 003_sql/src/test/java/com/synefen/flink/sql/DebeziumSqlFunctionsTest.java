/*
 * Registers the scalar DEBEZIUM_DIFF and the table function DEBEZIUM_PARSER in a batch
 * TableEnvironment and runs SQL over inline VALUES. The shared before and after rows differ only
 * in NAME, a to b, and in the added LASTMODIFIER, which gives the expected two-entry diff.
 */
package com.synefen.flink.sql;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.synefen.flink.sql.udfs.DebeziumDiffWithMetadataFunction;
import com.synefen.flink.sql.udtfs.DebeziumParserDiffFunction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.types.Row;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DebeziumSqlFunctionsTest {
    static final String BEFORE = "{\"ID\":\"7\",\"NAME\":\"a\",\"ORGANIZATION_ID\":\"org-1\",\"AUTHOR\":\"u1\"}";
    static final String AFTER = "{\"ID\":\"7\",\"NAME\":\"b\",\"ORGANIZATION_ID\":\"org-1\",\"AUTHOR\":\"u1\",\"LASTMODIFIER\":\"u2\"}";
    /**
     * Shared by both tests and set once in register before any of them runs.
     */
    static TableEnvironment tableEnv;

    @BeforeAll
    static void register() {
        tableEnv = TableEnvironment.create(EnvironmentSettings.inBatchMode());
        tableEnv.createTemporarySystemFunction("DEBEZIUM_DIFF", DebeziumDiffWithMetadataFunction.class);
        tableEnv.createTemporarySystemFunction("DEBEZIUM_PARSER", DebeziumParserDiffFunction.class);
    }

    static List<Row> query(String sql) throws Exception {
        List<Row> rows = new ArrayList<>();
        tableEnv.executeSql(sql).collect().forEachRemaining(rows::add);
        return rows;
    }

    @Test
    void diffWithMetadataReadsChangesAndFieldsOfTheRecord() throws Exception {
        // The first argument picks the output. diff lists changed fields with old o and new n,
        // while getOrgId, getAuthor and getId read fields. Any other text is read as a column
        // name.
        Row row = query(String.format("SELECT DEBEZIUM_DIFF('diff', op, b, a), DEBEZIUM_DIFF('getOrgId', op, b, a),"
                + " DEBEZIUM_DIFF('getAuthor', op, b, a), DEBEZIUM_DIFF('getId', op, b, a), DEBEZIUM_DIFF('NAME', op, b, a),"
                + " DEBEZIUM_DIFF('diff', 'c', b, a), DEBEZIUM_DIFF('NAME', 'D', b, a), DEBEZIUM_DIFF('diff', op, CAST(NULL AS STRING), '{\"ID\":\"7\"}')"
                + " FROM (VALUES ('U', '%s', '%s')) AS t(op, b, a)", BEFORE, AFTER)).get(0);
        JSONArray diffs = JSON.parseArray((String) row.getField(0));
        // Sorting by name makes the check independent of the order of the diff entries.
        diffs.sort(Comparator.comparing(diff -> ((JSONObject) diff).getString("name")));
        assertEquals(JSON.parseArray("[{\"name\":\"LASTMODIFIER\",\"n\":\"u2\"},{\"name\":\"NAME\",\"o\":\"a\",\"n\":\"b\"}]"), diffs);
        // For op c the diff is a single action entry; for op D the NAME column is read from
        // before, giving a.
        assertEquals(Row.of("[{\"n\":\"c\",\"name\":\"action\"}]", "org-1", "u2", "7", "a"),
                Row.of(row.getField(5), row.getField(1), row.getField(2), row.getField(3), row.getField(6)));
        // For op U the NAME column is read from after.
        assertEquals("b", row.getField(4));
        // an update without before: every field of after is a change
        assertEquals(JSON.parseArray("[{\"name\":\"ID\",\"n\":\"7\"}]"), JSON.parseArray((String) row.getField(7)));
    }

    @Test
    void parserGivesTheRowOfARecord() throws Exception {
        String json = String.format("{\"op\":\"u\",\"before\":%s,\"after\":%s,\"source\":{\"db\":\"d1\",\"table\":\"t1\"}}", BEFORE, AFTER);
        List<Row> rows = query(String.format("SELECT T.* FROM (VALUES ('%s')) AS s(json),"
                + " LATERAL TABLE(DEBEZIUM_PARSER(json)) AS T(id, op, author, lastModifier, db, tbl, orgId, content)", json));
        assertEquals(1, rows.size());
        Row row = rows.get(0);
        // author and lastModifier both come out as u2, taken from the row's LASTMODIFIER rather
        // than AUTHOR.
        assertEquals(Row.of("7", "u", "u2", "u2", "d1", "t1", "org-1"),
                Row.of(row.getField(0), row.getField(1), row.getField(2), row.getField(3), row.getField(4), row.getField(5), row.getField(6)));
        // The content column holds the diff, whose two entries are NAME and LASTMODIFIER.
        assertEquals(2, JSON.parseArray((String) row.getField(7)).size());
        // an empty message, such as a tombstone, gives no row
        assertEquals(0, query("SELECT T.* FROM (VALUES ('')) AS s(json),"
                + " LATERAL TABLE(DEBEZIUM_PARSER(json)) AS T(id, op, author, lastModifier, db, tbl, orgId, content)").size());
    }
}
