/*
 * Finds a child node by name, ignoring case.
 */
package com.synefen.flink.streaming.cores.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

/**
 * JsonNode工具
 */
public class JsonNodeUtils {
    /**
     * 取得指定名称(不区分大小写)的子节点
     *
     * @param node 节点
     * @param name 子节点名称
     * @return 子节点; 节点为空(或JSON null)或不存在时为null
     */
    public static JsonNode getSubJsonNodeByName(JsonNode node, String name) {
        if (node == null || node.isNull()) {
            return null;
        }
        // Returns the first match in field order, so {"Id":1,"ID":2} with "id" gives 1. Arrays
        // have no field names and give null, while an explicit JSON null child is returned as a
        // NullNode.
        Iterator<String> fieldNames = node.fieldNames();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            if (fieldName.equalsIgnoreCase(name)) {
                return node.get(fieldName);
            }
        }
        return null;
    }
}
