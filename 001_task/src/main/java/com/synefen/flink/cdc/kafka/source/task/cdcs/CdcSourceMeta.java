/*
 * Models one change-data-capture event (operation, row images before and after the change, and
 * source position), deserialized from JSON by fastjson through the field annotations. Its derived
 * getters read the source block for database, table, binlog file and position, and read the row
 * images for ids. For ids they prefer the before image and fall back to the after image when the
 * before value is null or empty. getPartition turns the resulting partition key into a Kafka
 * partition number.
 */
package com.synefen.flink.cdc.kafka.source.task.cdcs;

import com.alibaba.fastjson.annotation.JSONField;
import com.synefen.event.core.exceptions.BadEventException;
import com.synefen.flink.streaming.cores.utils.KafkaUtils;

import java.io.Serializable;

import lombok.Data;
import org.springframework.util.StringUtils;

@Data
public class CdcSourceMeta implements Serializable {

    /**
     * Operation code of the event, stored as received.
     */
    private String op;

    /**
     * Row image before the change; it can be null, in which case every derived id comes from the
     * after image.
     */
    private CoreData before;

    private CoreData after;

    private SourceData source;

    private String superviseDepartId;

    public String getServerId() {
        if (this.getSource() == null) {
            return null;
        }
        return this.getSource().getServerId();
    }

    /**
     * Builds "streaming.topic.data.<db>.<table>", so an event from database shop, table orders
     * yields streaming.topic.data.shop.orders; returns null only when source is missing.
     */
    public String getTopicKey1() {
        if (this.getSource() == null) {
            return null;
        }
        return String.format("streaming.topic.data.%s.%s", this.getDbName(), this.getTableName());
    }

    /**
     * For the organization and company tables, the row's own primary key is the domain. Every
     * other table uses DOMAINID, then organization_id, from the before image, then the same pair
     * from the after image.
     */
    public String getDomainId() {
        if ("tenant_organizations".equalsIgnoreCase(this.getTableName())
                || "tenant_companies".equalsIgnoreCase(this.getTableName())) {
            return this.getId();
        }
        String dataId = null;
        if (this.getBefore() != null) {
            dataId = this.getBefore().getDomainId();
            // hasLength treats both null and "" as absent, so an empty DOMAINID falls through to
            // organization_id.
            if (!StringUtils.hasLength(dataId)) {
                dataId = this.getBefore().getOrganizationId();
            }
        }

        if (org.apache.commons.lang3.StringUtils.isEmpty(dataId)) {
            if (this.getAfter() != null) {
                dataId = this.getAfter().getDomainId();
                if (!StringUtils.hasLength(dataId)) {
                    dataId = this.getAfter().getOrganizationId();
                }
            }
        }

        return dataId;
    }

    /**
     * Uses the primary key of the before image, or that of the after image when the first is null
     * or empty, so both deletes and inserts get an id.
     */
    public String getId() {
        String dataId = null;
        if (this.getBefore() != null) {
            dataId = this.getBefore().getPrimaryKeyValue();
        }

        if (org.apache.commons.lang3.StringUtils.isEmpty(dataId)) {
            if (this.getAfter() != null) {
                dataId = this.getAfter().getPrimaryKeyValue();
            }
        }
        return dataId;
    }

    /**
     * Same before-then-after fallback as getId, but on CoreData.getPartitionKey, which itself ends
     * at the primary key.
     */
    public String getPartitionKey() {
        String dataId = null;
        if (this.getBefore() != null) {
            dataId = this.getBefore().getPartitionKey();
        }

        if (org.apache.commons.lang3.StringUtils.isEmpty(dataId)) {
            if (this.getAfter() != null) {
                dataId = this.getAfter().getPartitionKey();
            }
        }

        return dataId;
    }

    public String getDbName() {
        if (this.getSource() == null) {
            return null;
        }
        return this.getSource().getDbName();
    }

    public String getTableName() {
        if (this.getSource() == null) {
            return null;
        }
        return this.getSource().getTableName();
    }

    public String getFile() {
        if (this.getSource() == null) {
            return null;
        }
        return this.getSource().getFile();
    }

    /**
     * Returns 0 when there is no source block, so 0 also stands for an unknown position.
     */
    public int getPos() {
        if (this.getSource() == null) {
            return 0;
        }
        return this.getSource().getPos();
    }

    /**
     * Events with no id go to partition 0. Otherwise the key's hash is made non-negative and
     * reduced modulo the partition count; with a count of 8, a hash of -13 gives 13 % 8 = 5.
     */
    public int getPartition() {
        // A non-null id means some row image has a primary key, and that image's partition key
        // falls back to it, so getPartitionKey below is not null here.
        if (this.getId() == null) {
            return 0;
        }
        int partition = Math.abs(this.getPartitionKey().hashCode()) % KafkaUtils.TOPIC_PARTITION_COUNT;
        if (partition >= KafkaUtils.TOPIC_PARTITION_COUNT) {
            throw new BadEventException(String.format("无效分区数据:%s", partition));
        }
        return partition;
    }

    /**
     * Source block of the event; the annotations map the snake_case JSON keys onto these fields.
     */
    @Data
    public static class SourceData {

        @JSONField(name = "db")
        private String dbName;

        private String connector;

        private String name;

        @JSONField(name = "table")
        private String tableName;

        @JSONField(name = "server_id")
        private String serverId;

        @JSONField(name = "file")
        private String file;

        @JSONField(name = "pos")
        private int pos;
    }

    /**
     * Row image holding only the columns this job reads; other columns in the JSON are not kept.
     */
    @Data
    public static class CoreData {

        @JSONField(name = "pk_id")
        private String pkId;

        /**
         * Second spelling of the primary key column, read after pk_id.
         */
        @JSONField(name = "pkId")
        private String pkId2;

        private String id;

        @JSONField(name = "organization_id")
        private String organizationId;

        @JSONField(name = "DOMAINID")
        private String domainId;

        @JSONField(name = "tenant_user_id")
        private String tenantUserId;

        /**
         * Picks organization_id, then DOMAINID, then tenant_user_id, each only if its trimmed
         * length exceeds 1. An organization_id of "0" or " 7 " is therefore skipped, while " 77"
         * is used as is. The primary key is the last fallback.
         */
        public String getPartitionKey() {
            if (!org.apache.commons.lang3.StringUtils.isEmpty(this.getOrganizationId()) && this.getOrganizationId().trim().length() > 1) {
                return this.getOrganizationId();
            }
            if (!org.apache.commons.lang3.StringUtils.isEmpty(this.getDomainId()) && this.getDomainId().trim().length() > 1) {
                return this.getDomainId();
            }
            if (!org.apache.commons.lang3.StringUtils.isEmpty(this.getTenantUserId()) && this.getTenantUserId().trim().length() > 1) {
                return this.getTenantUserId();
            }
            return this.getPrimaryKeyValue();
        }

        /**
         * Checks pk_id, then pkId, then id, taking the first non-empty one; returns null when all
         * three are null or empty.
         */
        public String getPrimaryKeyValue() {
            if (StringUtils.hasLength(this.getPkId())) {
                return this.getPkId();
            }
            if (StringUtils.hasLength(this.getPkId2())) {
                return this.getPkId2();
            }
            if (StringUtils.hasLength(this.getId())) {
                return this.getId();
            }
            return null;
        }
    }
}
