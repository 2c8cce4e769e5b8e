package com.synefen.event.job.core.domain;

import com.alibaba.fastjson.JSONObject;
import com.synefen.event.core.exceptions.BadEventException;
import com.synefen.event.job.core.domain.dtos.BinlogMapDTO;

import java.util.stream.Stream;

public class BinlogMapTranslator {
    /**
     * 将Debezium记录(op, before, after, source)转为BinlogMapDTO
     */
    public static BinlogMapDTO translate(JSONObject data) {
        // Null input, or input without a source object, is rejected with BadEventException.
        JSONObject source = data == null ? null : data.getJSONObject("source");
        if (source == null) {
            throw new BadEventException("无效的binlog数据:" + data);
        }
        String op = data.getString("op");
        // Deletes take the before image and all other ops take the after image; op is compared
        // ignoring case.
        JSONObject row = "d".equalsIgnoreCase(op) ? data.getJSONObject("before") : data.getJSONObject("after");
        BinlogMapDTO binlogMapDTO = new BinlogMapDTO();
        binlogMapDTO.setDb(source.getString("db"));
        binlogMapDTO.setTable(source.getString("table"));
        binlogMapDTO.setOp(op);
        binlogMapDTO.setRow(row);
        if (row != null) {
            // Takes the first non-empty value among id, pk_id and pkId. For example, {id:"",
            // pk_id:7} gives "7". When the row is null, the id stays null.
            binlogMapDTO.setId(Stream.of("id", "pk_id", "pkId")
                    .map(row::getString)
                    .filter(value -> value != null && !value.isEmpty())
                    .findFirst()
                    .orElse(null));
        }
        return binlogMapDTO;
    }
}
