/*
 * Flink scalar function that takes a mode, a Debezium-style op code and the before and after row
 * images as JSON strings, and returns either a JSON diff or one value read from a row image. The
 * mode "diff" sends only update images to JsonObjectUtil.getDiff. Any other mode parses the after
 * image for c or u, or the before image for d, then returns the org id, the author, the id, or the
 * field named by the mode itself.
 */
package com.synefen.flink.sql.udfs;

import com.alibaba.fastjson.JSONObject;
import com.synefen.flink.sql.utils.JsonObjectUtil;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.table.annotation.DataTypeHint;
import org.apache.flink.table.annotation.FunctionHint;
import org.apache.flink.table.functions.ScalarFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FunctionHint(output = @DataTypeHint("STRING"))
public class DebeziumDiffWithMetadataFunction extends ScalarFunction {

    private final static Logger logger = LoggerFactory.getLogger(DebeziumDiffWithMetadataFunction.class);

    @DataTypeHint("STRING")
    public String eval(@DataTypeHint("STRING") String evalType,
                       @DataTypeHint("STRING") String op,
                       @DataTypeHint("STRING") String before,
                       @DataTypeHint("STRING") String after
    ) {

        // A null or blank op throws, so the call fails instead of returning a value.
        if (StringUtils.isBlank(op)) {
            throw new RuntimeException("非预期数据(op不能为空)");
        }
        // Lowercasing lets "C", "U" and "D" match the lowercase cases in the inner switch below.
        op = op.toLowerCase();

        switch (evalType) {
            case "diff":
                try {
                    JSONObject beforeObj = null;
                    JSONObject afterObj = null;
                    // Only updates parse their images; for other ops both stay null and getDiff
                    // returns a single "action" item whose new value is the op.
                    if ("u".equalsIgnoreCase(op)) {
                        beforeObj = before != null ? JSONObject.parseObject(before) : null;
                        afterObj = after != null ? JSONObject.parseObject(after) : null;
                    }
                    return JSONObject.toJSONString(JsonObjectUtil.getDiff(op, beforeObj, afterObj));
                } catch (Exception e) {
                    logger.error("解析数据发生异常:{}:before={}; after={}", op, before, after, e);
                    // A parse or serialization failure is logged and answered with the literal
                    // "nil" rather than being rethrown.
                    return "nil";
                }

            default:
                JSONObject instance = null;
                switch (op) {
                    case "c":
                    case "u":
                        // Create and update read the after image and delete reads the before
                        // image; any other op, such as "r", leaves instance null.
                        instance = JSONObject.parseObject(after);
                        break;
                    case "d":
                        instance = JSONObject.parseObject(before);
                        break;
                    default:
                        break;
                }
                // With no image to read, every mode below returns null.
                if (instance == null) return null;
                switch (evalType) {
                    // DOMAINID is tried first and ORGANIZATION_ID only when it is blank; these
                    // keys match exactly, not ignoring case.
                    case "getOrgId":
                        String domainId = instance.getString("DOMAINID");
                        if (StringUtils.isBlank(domainId)) {
                            domainId = instance.getString("ORGANIZATION_ID");
                        }
                        return domainId;
                    case "getAuthor":
                        // The first non-blank of the four keys wins, in this order; if all are
                        // blank, the last lookup's value is returned.
                        String author = instance.getString("LASTMODIFIER");
                        if (StringUtils.isBlank(author)) {
                            author = instance.getString("AUTHOR");
                        }
                        if (StringUtils.isBlank(author)) {
                            author = instance.getString("leave_operator_id");
                        }
                        if (StringUtils.isBlank(author)) {
                            author = instance.getString("hired_operator_id");
                        }
                        return author;
                    case "getId":
                        // Takes the first key equal to "id" or "pkId", ignoring case, in the
                        // object's key order.
                        Optional<String> idOptional = instance.keySet().stream()
                                .filter(key -> key.equalsIgnoreCase("id") || key.equalsIgnoreCase("pkId"))
                                .findFirst();
                        if (!idOptional.isPresent()) return null;
                        return instance.getString(idOptional.get());
                    default:
                        // Any other mode is used as a field name, e.g. evalType "STATUS" returns
                        // instance.getString("STATUS").
                        return instance.getString(evalType);
                }
        }
    }
}
