/*
 * Maps database change values into output form: null and BSON null become null, and date-like
 * string values with a placeholder date become null. Numeric values under date-like keys are
 * treated as epoch milliseconds and become "yyyy-MM-dd HH:mm:ss" strings in the JVM default time
 * zone. Whether a key is date-like is decided by isDateTimeField, which formatValue consults for
 * both strings and numbers.
 */
package com.synefen.flink.cdc.kafka.source.task;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.BsonNull;
import org.bson.BsonNumber;
import org.bson.BsonString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlinkConstants {
    private static final Logger logger = LoggerFactory.getLogger(FlinkConstants.class);

    public static final Collection<String> DATETIME_FIELD_NAMES = Stream.of("LASTMODIFIED", "CREATED", "TIME", "DATE", "FZRQ")
            .collect(Collectors.toList());

    /**
     * Any other type, including a non-placeholder string, is returned as is; nodeKey must be
     * non-null once the value is a string or number.
     */
    public static Object formatValue(String nodeKey, Object nodeValue) {
        if (nodeValue == null || nodeValue instanceof BsonNull) {
            //为空了
            return null;
        }
        if (nodeValue instanceof BsonString) {
            String value = ((BsonString) nodeValue).getValue();
            if (isDateTimeField(nodeKey) && (value.contains("0000-00-00") || value.contains("9999-"))) {
                return null;
            }
        }

        if (nodeValue instanceof BsonNumber) {
            try {
                if (!isDateTimeField(nodeKey)) {
                    return nodeValue;
                }
                // A value of 1700000000000 under key "created" gives a string for that instant; a
                // conversion failure is logged and the original number is returned below.
                long aLong = getTimeValue(nodeKey, ((BsonNumber) nodeValue).longValue());
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date(aLong));
            } catch (Exception ex) {
                logger.error("formatValue.key={};value={};转换出错=%s;尝试转为Double", nodeKey, nodeValue, ex);
                ex.printStackTrace();
            }
        }
        return nodeValue;
    }

    /**
     * Parses the text form as a long; if that fails, parses it as a double and truncates, so
     * "1.7E12" becomes 1700000000000.
     */
    private static long getTimeValue(String key, Object value) {
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (Exception ex) {
            logger.error("key={};value={};转换出错=%s;尝试转为Double", key, value, ex);
        }
        return (long) Double.parseDouble(String.valueOf(value));
    }

    /**
     * Case-insensitive substring test, so "update_date" matches DATE and "runtime" matches TIME.
     */
    public static boolean isDateTimeField(String nodeKey) {
        return DATETIME_FIELD_NAMES
                .stream()
                .anyMatch(fieldName -> nodeKey.toUpperCase().contains(fieldName));
    }
}
