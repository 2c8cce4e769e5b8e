/*
 * Holds one Debezium change record, with its op code, timestamp, before, after and source nodes
 * and the record key, built only through the static create factory because every setter is
 * private. getOperatorType maps the op code onto OperatorType. getParameters flattens the three
 * JSON nodes plus op, key and ts_ms into one map with keys such as after.id or source.table. That
 * map is built on the first call and kept in _parameters for every later call.
 */
package com.synefen.flink.core.dtos;

import com.synefen.flink.core.TableConstant;
import com.synefen.event.core.enums.OperatorType;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Debezium对应的的JSON对象
 */
public class DebeziumJsonNodeDto implements Serializable
{
    /**
     * 操作类型
     */
    private String op;
    /**
     * ts_ms类型
     */
    private Long ts_ms;
    /**
     * before的数据
     */
    private JsonNode before;
    /**
     * after的数据
     */
    private JsonNode after;
    /**
     * 数据源节点信息
     */
    private JsonNode source;
    /**
     * 当前记录的主键的值
     */
    private String key;
    /**
     * 转换为的参数对象
     */
    private Map<String, Object> _parameters;

    /**
     * Only "u" and "d" map to UPDATE and DELETE; "r", "i" and any other non-empty code fall
     * through to INSERT, while a null or empty code throws.
     */
    public OperatorType getOperatorType()
    {
        if (StringUtils.isEmpty(getOp()))
        {
            throw new IllegalArgumentException("无效操作类型");
        }
        switch (op)
        {
            case TableConstant.OP_UPDATE:
                return OperatorType.UPDATE;
            case TableConstant.OP_DELETE:
                return OperatorType.DELETE;
            default:
                return OperatorType.INSERT;
        }
    }


    /**
     * 通过JsonNode创建Debezium对象
     *
     * @param key
     * @param op
     * @param ts_ms
     * @param before
     * @param after
     * @param source
     * @return
     */
    public static DebeziumJsonNodeDto create(String key, String op, Long ts_ms, JsonNode before, JsonNode after, JsonNode source)
    {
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
     * 在指定参数列表中填充所有参数(包括主键)
     *
     * @param primaryKeyName
     * @return
     */
    public Map<String, Object> getParameters(String primaryKeyName)
    {
        // The map is built once; later calls return the cached map even if they pass a different
        // primaryKeyName, so the name given on the first call is the only one ever added.
        if (_parameters == null)
        {
            _parameters = new HashMap<>();
            // Each node's fields are prefixed with that node's name, so before.id and after.id
            // stay separate entries in the one map.
            _parameters = buildParameters(_parameters, "before", getBefore());
            _parameters = buildParameters(_parameters, "after", getAfter());
            _parameters = buildParameters(_parameters, "source", getSource());
            // These entries go in after the node fields, and the primary key entry goes in last,
            // so each overwrites any earlier entry that has the same key.
            _parameters.put("op", getOp());
            _parameters.put("key", getKey());
            _parameters.put("ts_ms", getTs_ms());
            //为支持primaryKey
            _parameters.put(primaryKeyName, getKey());
        }
        return _parameters;
    }

    /**
     * 根据JsonNode对象构建sql参数对象
     *
     * @param keyPrefix
     * @param jsonNode
     * @return
     */
    private Map<String, Object> buildParameters(Map<String, Object> map, String keyPrefix, JsonNode jsonNode)
    {
        // Only the node's top-level field names are read; nested objects and arrays are not walked
        // but stored through asText.
        Iterator<String> fieldNames = jsonNode.fieldNames();
        if (fieldNames != null)
        {
            while (fieldNames.hasNext())
            {
                String nodeKey = fieldNames.next();
                String key = nodeKey;
                // An empty prefix would keep the raw field name; the calls in this class always
                // pass before, after or source.
                if (!StringUtils.isEmpty(keyPrefix))
                {
                    key = String.format("%s.%s", keyPrefix, nodeKey);
                }
                JsonNode nodeValue = jsonNode.get(nodeKey);
                switch (nodeValue.getNodeType())
                {
                    case NULL:
                        map.put(key, null);
                        break;
                    case STRING:
                    case MISSING:
                    case ARRAY:
                    case BINARY:
                    case POJO:
                    case OBJECT:
                        map.put(key, nodeValue.asText());
                        break;
                    case BOOLEAN:
                        map.put(key, nodeValue.asBoolean());
                        break;
                    case NUMBER:
                        // A number whose field name contains time or date, in any case, is read as
                        // a long and wrapped as a Date of those epoch milliseconds, so create_time
                        // 1000 becomes a Date one second past the epoch, while a field such as
                        // price keeps its Number value.
                        if (nodeKey.toLowerCase().contains("time") || nodeKey.toLowerCase().contains("date"))
                        {
                            map.put(key, new Date(nodeValue.asLong()));
                        }
                        else
                        {
                            map.put(key, nodeValue.numberValue());
                        }
                        break;
                }
            }
        }
        return map;
    }

    public String getOp()
    {
        return op;
    }

    public Long getTs_ms()
    {
        return ts_ms;
    }

    public JsonNode getBefore()
    {
        return before;
    }

    public JsonNode getAfter()
    {
        return after;
    }

    public JsonNode getSource()
    {
        return source;
    }

    public String getKey()
    {
        return key;
    }

    public Map<String, Object> get_parameters()
    {
        return _parameters;
    }

    private void setOp(final String op)
    {
        this.op = op;
    }

    private void setTs_ms(final Long ts_ms)
    {
        this.ts_ms = ts_ms;
    }

    private void setBefore(final JsonNode before)
    {
        this.before = before;
    }

    private void setAfter(final JsonNode after)
    {
        this.after = after;
    }

    private void setSource(final JsonNode source)
    {
        this.source = source;
    }

    private void setKey(final String key)
    {
        this.key = key;
    }

    private void set_parameters(final Map<String, Object> _parameters)
    {
        this._parameters = _parameters;
    }
}
