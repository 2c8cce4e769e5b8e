/*
 * Builds a DebeziumJsonNodeDto from one Debezium change message by reading op, before, after,
 * source and ts_ms. The record id comes from the primary-key field of after. If that gives no id
 * and the op is a delete, the id is taken from before instead.
 */
package com.synefen.flink.core.utils;

import com.synefen.flink.core.dtos.DebeziumJsonNodeDto;
import com.synefen.flink.streaming.cores.utils.JsonNodeUtils;
import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang3.StringUtils;

/**
 * DebeziumJsonNodeDto 工具类
 */
public class DebeziumJsonNodeDtoUtils {
    /**
     * 转化为 DebeziumJsonNodeDto
     * @param node  Debezium 变更消息
     * @param primaryKeyName  主键id
     * @return 转化后的 DebeziumJsonNodeDto
     */
    public static DebeziumJsonNodeDto translate(JsonNode node,String primaryKeyName) {
        String op =node.get("op").asText();
        JsonNode after = node.get("after");
        
        JsonNode jsonNode = JsonNodeUtils.getSubJsonNodeByName(after,primaryKeyName);
        String id = null;
          if(jsonNode!=null){
               // Numeric keys go through asLong, so 42 becomes "42". Text keys are kept as they
               // are.
               id =  jsonNode.isNumber()? String.valueOf(jsonNode.asLong()):jsonNode.asText() ;
          }
        JsonNode before = node.get("before");
        JsonNode source = node.get("source");
        Long tsMs = node.get("ts_ms").asLong();
        // 删除操作时 after 为空, 从 before 中取主键
        if(StringUtils.isEmpty( id ) && "d".equalsIgnoreCase(""+op)) {
            // For ops other than "d", an empty id is passed on unchanged.
            jsonNode = JsonNodeUtils.getSubJsonNodeByName(before,primaryKeyName);
            if(jsonNode!=null){
                id =  jsonNode.isNumber()? String.valueOf(jsonNode.asLong()):jsonNode.asText() ;
            }
        }
        return DebeziumJsonNodeDto.create(id,op,tsMs,before,after,source);
    }
}
