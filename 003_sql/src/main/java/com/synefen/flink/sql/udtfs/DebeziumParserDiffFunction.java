/*
 * Flink table function that parses one Debezium change event and emits one row of id, op, author,
 * last modifier, source database and table, org id and a JSON diff. It reads before, after and
 * source, takes the after image or the before image when after is absent, and builds the diff with
 * JsonObjectUtil.getDiff. A single StopWatch times the parse, diff and row stages in turn. Each
 * timing is appended to a trace buffer that is logged in finally.
 */
package com.synefen.flink.sql.udtfs;

import com.alibaba.fastjson.JSONObject;
import com.synefen.flink.sql.utils.JsonObjectUtil;

import java.sql.Timestamp;
import java.time.Instant;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.flink.table.annotation.DataTypeHint;
import org.apache.flink.table.annotation.FunctionHint;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.catalog.DataTypeFactory;
import org.apache.flink.table.functions.TableFunction;
import org.apache.flink.table.types.inference.InputTypeStrategies;
import org.apache.flink.table.types.inference.TypeInference;
import org.apache.flink.table.types.inference.TypeStrategies;
import org.apache.flink.types.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FunctionHint(output = @DataTypeHint("ROW<id STRING, op STRING,author STRING,lastModifier STRING,database STRING,table STRING,orgId STRING,content STRING>"))
public class DebeziumParserDiffFunction extends TableFunction<Row> {

    private final static Logger logger = LoggerFactory.getLogger(DebeziumParserDiffFunction.class);

    /**
     * Emits no row for a message that parses to null and one row otherwise; an exception is logged
     * with the input and rethrown.
     */
    public void eval(@DataTypeHint("STRING") String debeziumJson) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        StringBuilder sb = new StringBuilder();
        try {
            // The trace starts with the wall-clock time when parsing began.
            sb.append(String.format("准备解析数据:%s;", Timestamp.from(Instant.now())));
            JSONObject jsonObject = JSONObject.parseObject(debeziumJson);
            if (jsonObject == null) {
                // 空消息(如删除后的tombstone)无数据
                return;
            }
            String op = jsonObject.getString("op");
            JSONObject before = jsonObject.getJSONObject("before");
            JSONObject after = jsonObject.getJSONObject("after");
            JSONObject source = jsonObject.getJSONObject("source");
            // Delete events carry only a before image, so instance falls back to it.
            JSONObject instance = after == null ? before : after;
            stopWatch.stop();
            // Each stage stops the watch before reading its times and resets it before starting
            // again, because commons-lang3 StopWatch will not restart from the stopped state.
            sb.append(String.format("序列化耗费时间=%s毫秒;", stopWatch.getStopTime() - stopWatch.getStartTime()));
            stopWatch.reset();
            stopWatch.start();
            // For "u" the content lists each field whose string value changed; for other ops it
            // holds one "action" item.
            String content = JSONObject.toJSONString(JsonObjectUtil.getDiff(op, before, after));
            stopWatch.stop();
            sb.append(String.format("获取差异化数据=%s毫秒;", stopWatch.getStopTime() - stopWatch.getStartTime()));
            stopWatch.reset();
            stopWatch.start();
            // Values are positional and must follow the declared ROW field order: id, op, author,
            // lastModifier, database, table, orgId, content.
            collect(Row.of(
                    JsonObjectUtil.getId(instance),
                    op,
                    JsonObjectUtil.getAuthor(instance),
                    JsonObjectUtil.getLastModifier(instance),
                    source.getString("db"),
                    source.getString("table"),
                    JsonObjectUtil.getOrgId(instance),
                    content
            ));
            stopWatch.stop();
            sb.append(String.format("获取所需要的数据=%s毫秒;", stopWatch.getStopTime() - stopWatch.getStartTime()));
        } catch (Exception ex) {
            logger.error("解析Debezium数据({})发生异常", debeziumJson, ex);
            throw ex;
        } finally {
            // Runs on success, failure and the early return alike, so each call writes its trace
            // at error level.
            logger.error("解析数据跟踪:{}", sb);
        }
    }


    public TypeInference getTypeInference(DataTypeFactory typeFactory) {
        return TypeInference.newBuilder()
                .inputTypeStrategy(
                        InputTypeStrategies.sequence(
                                InputTypeStrategies.explicit(DataTypes.STRING())
                        ))
                .outputTypeStrategy(
                        TypeStrategies.explicit(DataTypes.ROW(
                                DataTypes.FIELD("id", DataTypes.STRING()),
                                DataTypes.FIELD("op", DataTypes.STRING()),
                                DataTypes.FIELD("author", DataTypes.STRING()),
                                DataTypes.FIELD("lastModifier", DataTypes.STRING()),
                                DataTypes.FIELD("database", DataTypes.STRING()),
                                DataTypes.FIELD("table", DataTypes.STRING()),
                                DataTypes.FIELD("orgId", DataTypes.STRING()),
                                DataTypes.FIELD("content", DataTypes.STRING())
                        ))
                ).build();
    }
}
