/*
 * Holds a serializable binlog position: file, position and GTID set, plus a free-form note. create
 * fills only the position fields, and the note is set afterwards through changeNote. Lombok
 * generates the accessors.
 */
package com.synefen.flink.cdc.kafka.source.task.cdcs;

import java.io.Serializable;

import lombok.Data;

@Data
public class BinlogOffsetValue implements Serializable {
    //binlog文件
    private String file;
    //binlog位置
    private long pos;
    //GTID 全局事务唯一编号
    private String gtIds;
    //备注(最后的数据源和ID)
    private String note;

    public static BinlogOffsetValue create(String file, long pos, String gtIds) {
        BinlogOffsetValue offsetValue = new BinlogOffsetValue();
        offsetValue.setFile(file);
        offsetValue.setPos(pos);
        offsetValue.setGtIds(gtIds);
        return offsetValue;
    }

    public void changeNote(String note) {
        this.setNote(note);
    }
}
