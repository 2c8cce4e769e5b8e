/*
 * Checks FlinkConstants.formatValue on BSON values. A 64-bit number under a date-like field name
 * becomes a "yyyy-MM-dd HH:mm:ss" string, and other numbers pass through unchanged. All-zero or
 * 9999-12-31 strings under names such as CREATED_AT or fzrq become null, while the same text under
 * remark is kept.
 */
package com.synefen.flink.cdc.kafka.source.task;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class FlinkConstantsTest {

    @Test
    void dateNamedNumbersAreFormattedAndZeroOrEndlessDatesDropped() {
        long millis = 1_700_000_000_000L;
        // The expected text is formatted in the JVM's default time zone, the same one formatValue
        // is checked against, so the test does not depend on the zone it runs in.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)),
                FlinkConstants.formatValue("lastModified", new BsonInt64(millis)));
        assertEquals(new BsonInt32(42), FlinkConstants.formatValue("amount", new BsonInt32(42)));

        assertNull(FlinkConstants.formatValue("CREATED_AT", new BsonString("0000-00-00 00:00:00")));
        assertNull(FlinkConstants.formatValue("fzrq", new BsonString("9999-12-31")));
        assertEquals(new BsonString("0000-00-00"), FlinkConstants.formatValue("remark", new BsonString("0000-00-00")));
        assertEquals(new BsonString("2024-01-02"), FlinkConstants.formatValue("date", new BsonString("2024-01-02")));
        // A BSON null yields a Java null even under a date-like name.
        assertNull(FlinkConstants.formatValue("date", BsonNull.VALUE));
    }
}
