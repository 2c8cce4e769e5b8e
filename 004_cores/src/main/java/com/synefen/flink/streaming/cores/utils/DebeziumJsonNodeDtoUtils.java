/*
 * Turns Debezium change-event JSON into DTOs and extracts a row timestamp from it. translate reads
 * op, before, after, source and ts_ms from a Jackson node and takes the primary key from the after
 * image, falling back to before only for delete events. getLastSyncTimeValue reads a fastjson
 * object of the same shape and searches the row image for a modification or creation column in a
 * fixed priority order. If no such column yields a value, it falls back to the source ts_ms and
 * finally to the current time.
 */
package com.synefen.flink.streaming.cores.utils;

import com.alibaba.fastjson.JSONObject;
import com.synefen.event.core.exceptions.BadEventException;
import com.synefen.flink.streaming.cores.dtos.DebeziumJsonNodeDto;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JsonNodeDto工具
 */
public class DebeziumJsonNodeDtoUtils {
    /**
     * 日志记录器
     */
    private final static Logger logger = LoggerFactory.getLogger(DebeziumJsonNodeDtoUtils.class);

    /**
     * 将JsonNode数据转成JsonNodeDto
     *
     * @param node node
     * @param pkName 主键名称
     * @return 转换后的节点
     */
    public static DebeziumJsonNodeDto translate(JsonNode node, String pkName) {
        // 1:新增数据时，ID节点在after下的id;
        // 2:更新数据时，ID节点在after下的id;
        // 3:删除数据时，ID节点在before下的id;
        String op = node.get("op").asText();
        // For deletes the after image is empty, so this lookup yields no key and the before branch
        // below supplies it.
        JsonNode after = node.get("after");
        JsonNode idNode = JsonNodeUtils.getSubJsonNodeByName(after, pkName);
        String id = null;
        if (idNode != null) {
            // Numeric keys go through asLong, so a floating value such as 42.7 becomes "42"; text
            // keys are kept as they are.
            id = idNode.isNumber() ? String.valueOf(idNode.asLong()) : idNode.asText();
        }
        JsonNode before = node.get("before");
        JsonNode source = node.get("source");
        // op and ts_ms must both be present, because get returns null for a missing field and
        // asLong would then be called on null.
        Long ts_ms = node.get("ts_ms").asLong();
        // Only deletes fall back to before; a create or update whose after image lacks the key
        // produces a DTO with a null id.
        if (StringUtils.isEmpty(id) && "d".equalsIgnoreCase(op)) {
            // 原始主键节点
            idNode = JsonNodeUtils.getSubJsonNodeByName(before, pkName);
            if (idNode != null) {
                id = idNode.isNumber() ? String.valueOf(idNode.asLong()) : idNode.asText();
            }
        }
        // 构建对象并返回
        return DebeziumJsonNodeDto.create(id, op, ts_ms, before, after, source);
    }

    /**
     * 根据最后修改时间戳来获取
     * (若未发现有效的时间戳字段，则采用事件发生时间=ts_ms来进行获取)
     *
     * @param contentNode contentNode
     * @return 最后修改时间戳
     */
    public static Date getLastSyncTimeValue(JSONObject contentNode) {
        if (contentNode == null) {
            throw new BadEventException("Source节点无效数据;");
        }
        // The after image is preferred, and before is read only when after is absent, as in a
        // delete.
        JSONObject dataNode = contentNode.getJSONObject("after");
        // 若after没有内容，即为删除操作，那么就采用before出来的数据内容
        if (dataNode == null) {
            dataNode = contentNode.getJSONObject("before");
        }
        if (dataNode == null) {
            throw new BadEventException("DataNode节点无效数据;");
        }
        // 优先采用固定的字段名称：LASTMODIFIED
        Optional<String> selectedKeyOptional =
                dataNode.keySet().stream().filter(key -> key.equalsIgnoreCase("LASTMODIFIED")).findFirst();
        // Columns are tried in this order: LASTMODIFIED, last_sync_time, last_updated_time, a
        // fuzzy "updatedtime" match, then "createdtime". Each step takes the first matching key in
        // keySet iteration order.
        if (!selectedKeyOptional.isPresent()) {
            // 先确定是否存在相关的最后修改时间戳
            selectedKeyOptional =
                    dataNode.keySet().stream().filter(key -> key.equalsIgnoreCase("last_sync_time")).findFirst();
        }
        if (!selectedKeyOptional.isPresent()) {
            selectedKeyOptional =
                    dataNode.keySet().stream().filter(key -> key.equalsIgnoreCase("last_updated_time")).findFirst();
            if (!selectedKeyOptional.isPresent()) {
                // 模糊匹配
                selectedKeyOptional = dataNode.keySet().stream().filter(key ->
                        key.toLowerCase().replace("_", "").contains("updatedtime")).findFirst();
            }
        }
        if (!selectedKeyOptional.isPresent()) {
            // This is an exact comparison after removing underscores: "created_time" and
            // "CreatedTime" match, but "row_created_time" does not.
            selectedKeyOptional = dataNode.keySet().stream().filter(key ->
                    key.replace("_", "").equalsIgnoreCase("createdtime")).findFirst();
        }
        if (!selectedKeyOptional.isPresent()) {
            // 若未发现有效的时间戳字段，则采用source下的ts_ms
            JSONObject sourceDataNode = contentNode.getJSONObject("source");
            // Underscores are removed before comparing, so both "ts_ms" and "tsMs" match "tsms".
            selectedKeyOptional =
                    sourceDataNode.keySet().stream().filter(key -> key.replace("_",
                            "").equalsIgnoreCase("tsms")).findFirst();
            if (selectedKeyOptional.isPresent()) {
                try {
                    // The value is treated as epoch milliseconds; if the conversion fails, the
                    // exception is logged and the method falls through to the current time.
                    return new Date(sourceDataNode.getLong(selectedKeyOptional.get()));
                } catch (Exception ex) {
                    logger.info("获取时间节点(属性={};value={})信息发生异常:{}", selectedKeyOptional.get(),
                            sourceDataNode.get(selectedKeyOptional.get()), ex);
                }
            }
        } else {
            // 若存在
            try {
                // The column value is read as epoch milliseconds. A null value or one that getLong
                // cannot convert leads to the current-time fallback, and the conversion failure is
                // logged.
                Long value = dataNode.getLong(selectedKeyOptional.get());
                if (value != null) {
                    return new Date(value);
                }
            } catch (Exception ex) {
                logger.info("获取时间节点(属性={};sourceDataNodeValue={})信息发生异常:{}; ", selectedKeyOptional.get(),
                        dataNode.get(selectedKeyOptional.get()), ex);
            }
        }
        // Last resort: when no column or ts_ms produced a value, the time of the call is returned.
        return new Date();
    }
}
