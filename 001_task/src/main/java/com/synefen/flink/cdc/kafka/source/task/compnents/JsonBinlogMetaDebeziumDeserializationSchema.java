/*
 * Deserializes Debezium records by delegating to the stock JSON deserializer and wrapping each
 * JSON string it produces in a BinlogCdcValue. The value carries the row id, database name, table
 * name, last sync time and the record's source offset. The inner deserializer collects into a
 * local list, so each string can be parsed and enriched before it is emitted.
 */
package com.synefen.flink.cdc.kafka.source.task.compnents;

import com.alibaba.fastjson.JSONObject;
import com.synefen.flink.cdc.kafka.source.task.cdcs.BinlogCdcValue;
import com.synefen.flink.cdc.kafka.source.task.cdcs.CdcSourceMeta;
import com.synefen.flink.streaming.cores.utils.DebeziumJsonNodeDtoUtils;
import com.ververica.cdc.debezium.DebeziumDeserializationSchema;
import com.ververica.cdc.debezium.JsonDebeziumDeserializationSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.functions.util.ListCollector;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.util.Collector;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * 将binlog记录转为Debezium JSON, 并附带binlog的位置信息
 */
public class JsonBinlogMetaDebeziumDeserializationSchema implements DebeziumDeserializationSchema<BinlogCdcValue> {

    /**
     * Receives the includeSchema flag and converter config given to the constructor, unchanged.
     */
    private final JsonDebeziumDeserializationSchema jsonDebeziumDeserializationSchema;

    public JsonBinlogMetaDebeziumDeserializationSchema(boolean includeSchema, Map<String, Object> config) {
        this.jsonDebeziumDeserializationSchema = new JsonDebeziumDeserializationSchema(includeSchema, config);
    }

    @Override
    public void deserialize(SourceRecord record, Collector<BinlogCdcValue> out) throws Exception {
        List<String> jsonValues = new ArrayList<>();
        // ListCollector appends every string the delegate emits, and the loop below emits one
        // BinlogCdcValue per string.
        this.jsonDebeziumDeserializationSchema.deserialize(record, new ListCollector<>(jsonValues));
        for (String json : jsonValues) {
            JSONObject content = JSONObject.parseObject(json);
            // The parsed JSON is bound to CdcSourceMeta only to read the id, database name and
            // table name; the raw JSON string itself is what gets forwarded.
            CdcSourceMeta sourceMeta = content.toJavaObject(CdcSourceMeta.class);
            BinlogCdcValue cdcValue = BinlogCdcValue.create(sourceMeta.getId(), sourceMeta.getDbName(), sourceMeta.getTableName(),
                    json, DebeziumJsonNodeDtoUtils.getLastSyncTimeValue(content));
            // Every value built from this record gets the same sourceOffset map, which carries the
            // binlog position.
            cdcValue.changeBinlog(record.sourceOffset());
            out.collect(cdcValue);
        }
    }

    @Override
    public TypeInformation<BinlogCdcValue> getProducedType() {
        // Declares the output type from the class so Flink can pick a serializer for
        // BinlogCdcValue.
        return TypeInformation.of(BinlogCdcValue.class);
    }
}
