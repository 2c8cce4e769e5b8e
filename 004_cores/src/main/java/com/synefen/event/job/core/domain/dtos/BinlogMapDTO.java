/*
 * A serializable holder filled by BinlogMapTranslator: database, table, op, the first non-empty
 * key column value, and the row map.
 */
package com.synefen.event.job.core.domain.dtos;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * binlog(Debezium)记录对应的行数据
 */
@Data
public class BinlogMapDTO implements Serializable {
    private String db;
    private String table;
    private String op;
    private String id;
    /**
     * 行数据(删除时为before)
     */
    private Map<String, Object> row;
}
