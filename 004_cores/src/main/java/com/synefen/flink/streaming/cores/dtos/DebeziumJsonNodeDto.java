/*
 * Carries one change event read from a Kafka binlog stream: the op code, the event timestamp, the
 * before, after and source JSON nodes, and a key. Instances come only from create, since every
 * setter is private. getOperatorType turns the op code into an OperatorType. getParameters
 * flattens the three nodes plus op, key and timestamp into one map, builds it on the first call
 * and keeps it in _parameters for later calls.
 */
package com.synefen.flink.streaming.cores.dtos;

import com.synefen.event.core.enums.OperatorType;
import com.synefen.event.core.exceptions.IllegalArgumentEventException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * kafka  中 binlog数据格式
 */
public class DebeziumJsonNodeDto implements Serializable {

    /**
     * 更新类型,
     * "c":insert,
     * "u":updat,
     * "d":delete,
     * "r":snapshot read
     */
    private String op;

    /**
     * mysql发生时间
     */
    private Long ts_ms;

    private JsonNode before;
    private JsonNode after;
    private JsonNode source;

    private String key;

    /**
     * Cache filled by the first getParameters call; later calls return it unchanged, even if they
     * pass a different primaryKeyName.
     */
    private Map<String, Object> _parameters;

    /**
     * A null or empty op throws; d gives DELETE, u gives UPDATE, and every other value, including
     * c, r and i, gives INSERT.
     */
    public OperatorType getOperatorType() {
        if (StringUtils.isEmpty(getOp())) {
            throw new IllegalArgumentEventException("无效操作类型");
        }
//        op 字段
//        c : create
//        u : update
//        d : delete
//        r : read (applies to only snapshots)
        switch (op) {
            case "d":
                return OperatorType.DELETE;
            case "u":
                return OperatorType.UPDATE;
            default:
                return OperatorType.INSERT;
        }
    }

    public static DebeziumJsonNodeDto create(String key, String op, Long ts_ms, JsonNode before, JsonNode after, JsonNode source) {
        DebeziumJsonNodeDto debeziumJsonNode = new DebeziumJsonNodeDto();

        debeziumJsonNode.setKey(key);
        debeziumJsonNode.setOp(op);
        debeziumJsonNode.setTs_ms(ts_ms);
        debeziumJsonNode.setBefore(before);
        debeziumJsonNode.setAfter(after);
        debeziumJsonNode.setSource(source);

        return debeziumJsonNode;
    }

    /**
     * Node fields get the node name as a prefix, so field id of after becomes after.id, while op,
     * key and ts_ms go in without a prefix. Last, primaryKeyName is mapped to the event key,
     * replacing any earlier entry under that exact name. All three nodes must be non-null
     * references, because buildParameters calls fieldNames on them directly.
     */
    public Map<String, Object> getParameters(String primaryKeyName) {
        if (_parameters == null) {
            _parameters = new HashMap<>();
            _parameters = buildParameters(_parameters, "before", getBefore());
            _parameters = buildParameters(_parameters, "after", getAfter());
            _parameters = buildParameters(_parameters, "source", getSource());

            _parameters.put("op", getOp());
            _parameters.put("key", getKey());
            _parameters.put("ts_ms", getTs_ms());

            _parameters.put(primaryKeyName, getKey());
        }

        return _parameters;
    }

    /**
     * Walks only the top-level fields of node; nested objects and arrays are stored through asText
     * rather than flattened further.
     */
    private Map<String, Object> buildParameters(Map<String, Object> map, String prefix, JsonNode node) {
        Iterator<String> iterator = node.fieldNames();
        if (iterator == null) {
            return map;
        } else {
            while (iterator.hasNext()) {
                String nodeKey = iterator.next();
                String key = nodeKey;
                if (!StringUtils.isEmpty(prefix)) {
                    key = String.format("%s.%s", prefix, nodeKey);
                }

                JsonNode nodeValue = node.get(nodeKey);
                switch (nodeValue.getNodeType()) {
                    case NUMBER:
                        // Numeric fields whose lower-cased name contains time or date are read as
                        // epoch milliseconds into a Date. This is a substring match, so a count
                        // column named update_count becomes a Date as well, while amount stays a
                        // Number.
                        if (nodeKey.toLowerCase().contains("time") || nodeKey.toLowerCase().contains("date")) {
                            map.put(key, new Date(nodeValue.asLong()));
                        } else {
                            map.put(key, nodeValue.numberValue());
                        }
                        break;
                    case BOOLEAN:
                        map.put(key, nodeValue.asBoolean());
                        break;
                    // JSON nulls are kept as present keys with a null value, so containsKey still
                    // reports the column.
                    case NULL:
                        map.put(key, null);
                        break;
                    case STRING:
                    case MISSING:
                    case OBJECT:
                    case ARRAY:
                    case BINARY:
                    case POJO:
                        map.put(key, nodeValue.asText());
                        break;
                    default:
                        break;
                }
            }
            return map;
        }
    }

    // ~~~~~~~~~~~~~~~~~~~~ Getter & Setter ~~~~~~~~~~~~~~~~~~~~~~~~~~~//


    public String getOp() {
        return op;
    }

    public Long getTs_ms() {
        return ts_ms;
    }

    public JsonNode getBefore() {
        return before;
    }

    public JsonNode getAfter() {
        return after;
    }

    public JsonNode getSource() {
        return source;
    }

    public String getKey() {
        return key;
    }

    public Map<String, Object> get_parameters() {
        return _parameters;
    }

    private void setOp(String op) {
        this.op = op;
    }

    private void setTs_ms(Long ts_ms) {
        this.ts_ms = ts_ms;
    }

    private void setBefore(JsonNode before) {
        this.before = before;
    }

    private void setAfter(JsonNode after) {
        this.after = after;
    }

    private void setSource(JsonNode source) {
        this.source = source;
    }

    private void setKey(String key) {
        this.key = key;
    }

    private void set_parameters(Map<String, Object> _parameters) {
        this._parameters = _parameters;
    }

    // ~~~~~~~~~~~~~~~~~~~~ Getter & Setter ~~~~~~~~~~~~~~~~~~~~~~~~~~~//
}
