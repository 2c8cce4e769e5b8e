/*
 * Carries one captured row change: its key, database, table and raw value, plus the binlog
 * position it came from. create fills the row fields; changeBinlog then takes the connector's
 * source metadata, checks that "file" and "pos" are present and builds the BinlogOffsetValue.
 * getBinlogFile depends on that second step and throws until it has run. equals, hashCode and
 * toString cover all seven fields, so two changes are equal only if their binlog metadata matches
 * too.
 */
package com.synefen.flink.cdc.kafka.source.task.cdcs;

import com.synefen.event.core.exceptions.BadEventException;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class BinlogCdcValue implements Serializable {
    //唯一键
    private String id;
    //db
    private String db;
    //表
    private String table;
    //原始数据
    private String value;
    //最后一次更新时间
    private Date lastSyncTime;
    //原始的元数据信息
    private Map<String, ?> sourceMeta;
    //binlog数据
    private BinlogOffsetValue binlogOffsetValue;

    /**
     * sourceMeta and binlogOffsetValue stay null until changeBinlog is called.
     */
    public static BinlogCdcValue create(String id, String db, String table, String value, Date lastSyncTime) {
        BinlogCdcValue cdcValue = new BinlogCdcValue();
        cdcValue.setId(id);
        cdcValue.setValue(value);
        cdcValue.setDb(db);
        cdcValue.setTable(table);
        cdcValue.setLastSyncTime(lastSyncTime);
        return cdcValue;
    }

    /**
     * Throws BadEventException on null or empty metadata or when "file" or "pos" is absent; the
     * exception message lists every key=value pair to help locate the bad event.
     */
    public void changeBinlog(Map<String, ?> sourceMeta) {
        if (CollectionUtils.isEmpty(sourceMeta)) {
            throw new BadEventException("无效的binlog元数据信息");
        }
        // Stored before validation, so a failure on file or pos still leaves sourceMeta set while
        // binlogOffsetValue keeps its previous value.
        this.setSourceMeta(sourceMeta);
        Object file = sourceMeta.get("file");
        if (file == null) {
            throw new BadEventException("找不到binlog文件的file信息:" + sourceMeta.keySet()
                    .stream()
                    .map(key -> String.format("%s=%s", key, sourceMeta.get(key)))
                    .collect(Collectors.joining(";")));
        }
        Object pos = sourceMeta.get("pos");
        if (pos == null) {
            throw new BadEventException("找不到binlog文件的pos信息:" + sourceMeta.keySet()
                    .stream()
                    .map(key -> String.format("%s=%s", key, sourceMeta.get(key)))
                    .collect(Collectors.joining(";")));
        }
        //GTID 全局事务唯一编号
        Object gtIds = sourceMeta.get("gtids");
        // pos must be a Long; an Integer or String here throws ClassCastException. gtids is
        // optional and becomes its string form when present.
        BinlogOffsetValue offsetValue = BinlogOffsetValue.create(String.valueOf(file), (Long) pos, gtIds == null ? null : String.valueOf(gtIds));
        //记录数据源和ID
        offsetValue.changeNote(String.format("%s.%s=%s", this.getDb(), this.getTable(), this.getId()));
        this.setBinlogOffsetValue(offsetValue);
    }

    /**
     * Valid only after a successful changeBinlog.
     */
    public String getBinlogFile() {
        if (this.getBinlogOffsetValue() == null) {
            throw new BadEventException("找不到binlog的配置信息");
        }
        return this.getBinlogOffsetValue().getFile();
    }

    /**
     * db "shop" and table "orders" give "shop.orders"; a null part prints as "null".
     */
    public String getFullTable() {
        return String.format("%s.%s", this.getDb(), this.getTable());
    }

    public String getId() {
        return this.id;
    }

    public String getDb() {
        return this.db;
    }

    public String getTable() {
        return this.table;
    }

    public String getValue() {
        return this.value;
    }

    public Date getLastSyncTime() {
        return this.lastSyncTime;
    }

    public Map<String, ?> getSourceMeta() {
        return this.sourceMeta;
    }

    public BinlogOffsetValue getBinlogOffsetValue() {
        return this.binlogOffsetValue;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public void setSourceMeta(Map<String, ?> sourceMeta) {
        this.sourceMeta = sourceMeta;
    }

    public void setBinlogOffsetValue(BinlogOffsetValue binlogOffsetValue) {
        this.binlogOffsetValue = binlogOffsetValue;
    }

    /**
     * canEqual lets a subclass refuse equality, keeping the check symmetric; fields are compared
     * in declaration order with null equal only to null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof BinlogCdcValue)) return false;
        final BinlogCdcValue other = (BinlogCdcValue) o;
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$db = this.getDb();
        final Object other$db = other.getDb();
        if (this$db == null ? other$db != null : !this$db.equals(other$db)) return false;
        final Object this$table = this.getTable();
        final Object other$table = other.getTable();
        if (this$table == null ? other$table != null : !this$table.equals(other$table)) return false;
        final Object this$value = this.getValue();
        final Object other$value = other.getValue();
        if (this$value == null ? other$value != null : !this$value.equals(other$value)) return false;
        final Object this$lastSyncTime = this.getLastSyncTime();
        final Object other$lastSyncTime = other.getLastSyncTime();
        if (this$lastSyncTime == null ? other$lastSyncTime != null : !this$lastSyncTime.equals(other$lastSyncTime))
            return false;
        final Object this$sourceMeta = this.getSourceMeta();
        final Object other$sourceMeta = other.getSourceMeta();
        if (this$sourceMeta == null ? other$sourceMeta != null : !this$sourceMeta.equals(other$sourceMeta))
            return false;
        final Object this$binlogOffsetValue = this.getBinlogOffsetValue();
        final Object other$binlogOffsetValue = other.getBinlogOffsetValue();
        if (this$binlogOffsetValue == null ? other$binlogOffsetValue != null : !this$binlogOffsetValue.equals(other$binlogOffsetValue))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof BinlogCdcValue;
    }

    /**
     * Each field is folded in as result*59 plus its hash, or 43 for null, so it agrees with equals
     * over the same seven fields.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $db = this.getDb();
        result = result * PRIME + ($db == null ? 43 : $db.hashCode());
        final Object $table = this.getTable();
        result = result * PRIME + ($table == null ? 43 : $table.hashCode());
        final Object $value = this.getValue();
        result = result * PRIME + ($value == null ? 43 : $value.hashCode());
        final Object $lastSyncTime = this.getLastSyncTime();
        result = result * PRIME + ($lastSyncTime == null ? 43 : $lastSyncTime.hashCode());
        final Object $sourceMeta = this.getSourceMeta();
        result = result * PRIME + ($sourceMeta == null ? 43 : $sourceMeta.hashCode());
        final Object $binlogOffsetValue = this.getBinlogOffsetValue();
        result = result * PRIME + ($binlogOffsetValue == null ? 43 : $binlogOffsetValue.hashCode());
        return result;
    }

    /**
     * Prints the raw value and the full source metadata, so the text can be as long as the row
     * itself.
     */
    @Override
    public String toString() {
        return "BinlogCdcValue(id=" + this.getId() + ", db=" + this.getDb() + ", table=" + this.getTable() + ", value=" + this.getValue() + ", lastSyncTime=" + this.getLastSyncTime() + ", sourceMeta=" + this.getSourceMeta() + ", binlogOffsetValue=" + this.getBinlogOffsetValue() + ")";
    }
}
