/*
 * Builds the shared part of a Flink job that reads MySQL binlog changes and hands them to a
 * subclass for output. coreExecute configures the environment with RocksDB state, checkpointing
 * and a restart policy. It then loads a saved binlog offset through Redis and passes it to
 * initDatabaseBinlog, which turns it into startup options for the MySQL CDC source. The resulting
 * stream is keyed by table and run through a checkpoint process function. executeCoreAction then
 * attaches the subclass's sink before the job is submitted. The same offset value reaches both the
 * source and the subclass, and settings come from the JobContext singleton.
 */
package com.synefen.flink.cdc.kafka.source.task.jobs;

import com.synefen.event.core.FlinkJobAbstract;
import com.synefen.event.job.core.domain.dtos.RedisConfig;
import com.synefen.flink.cdc.kafka.source.task.JobContext;
import com.synefen.flink.cdc.kafka.source.task.StartupOptionUtil;
import com.synefen.flink.cdc.kafka.source.task.cdcs.BinlogCdcValue;
import com.synefen.flink.cdc.kafka.source.task.cdcs.BinlogOffsetValue;
import com.synefen.flink.cdc.kafka.source.task.compnents.BinlogCheckpointProcessFunction;
import com.synefen.flink.cdc.kafka.source.task.compnents.JsonBinlogMetaDebeziumDeserializationSchema;
import com.synefen.flink.cdc.kafka.source.task.proerpties.CdcDatabaseSourceProperty;
import com.synefen.flink.streaming.cores.properties.CheckpointConfigProperty;
import com.synefen.flink.streaming.cores.utils.StorageUtil;
import com.ververica.cdc.connectors.mysql.source.MySqlSource;
import com.ververica.cdc.connectors.mysql.source.MySqlSourceBuilder;
import com.ververica.cdc.connectors.mysql.table.StartupOptions;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.restartstrategy.RestartStrategies;
import org.apache.flink.configuration.BlobServerOptions;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.contrib.streaming.state.EmbeddedRocksDBStateBackend;
import org.apache.flink.contrib.streaming.state.PredefinedOptions;
import org.apache.flink.streaming.api.CheckpointingMode;
import org.apache.flink.streaming.api.datastream.SingleOutputStreamOperator;
import org.apache.flink.streaming.api.environment.CheckpointConfig;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.kafka.connect.json.DecimalFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DbStreamCdcJobAbstract extends FlinkJobAbstract {

    private static Logger logger = LoggerFactory.getLogger(DbStreamCdcJobAbstract.class);

    /**
     * Builds the CDC source from the database property in JobContext and returns the keyed,
     * processed change stream; the same offset both selects the startup position and is handed to
     * the process function.
     */
    protected final SingleOutputStreamOperator<BinlogCdcValue> initDatabaseBinlog(StreamExecutionEnvironment env,
                                                                                  BinlogOffsetValue binlogOffsetValue) {
        JobContext jobContext = JobContext.getInstance();
        CdcDatabaseSourceProperty databaseProperty = jobContext.getDatabaseProperty();
        // Debezium settings: no table locks are taken during the snapshot phase, and the schema
        // history is not limited to the DDL of the monitored tables.
        final Properties debeziumProperties = new Properties();
        debeziumProperties.put("snapshot.locking.mode", "none");
        debeziumProperties.put("database.history.store.only.monitored.tables.ddl", "false");
        // Lists are semicolon separated and blank entries are dropped, so "db1;;db2;" yields [db1,
        // db2]; tableList below is parsed the same way.
        String[] dbLists = Arrays.stream(databaseProperty.getDbList().split(";"))
                .filter(db -> !StringUtils.isEmpty(db))
                .toArray(String[]::new);
        String[] tableList = Arrays.stream(databaseProperty.getTableList().split(";"))
                .filter(table -> !StringUtils.isEmpty(table))
                .toArray(String[]::new);

        logger.info("当前设置的serverId为:{}", databaseProperty.getServerId());
        logger.error("捕获的DB binlog的配置信息为:{}-{}", jobContext.getDatabaseProperty().getHostName(), databaseProperty.getUserName());
        Map<String, Object> config = new HashMap<>();
        // NUMERIC makes decimal columns serialize as plain JSON numbers instead of the Kafka JSON
        // converter's default encoded form.
        config.put("decimal.format", DecimalFormat.NUMERIC.name());
        JsonBinlogMetaDebeziumDeserializationSchema jsonBinlogMetaDebeziumDeserializationSchema = new JsonBinlogMetaDebeziumDeserializationSchema(false, config);

        // The offset loaded in coreExecute decides the startup mode and binlog position; both are
        // logged so the starting point of a restart can be checked in the logs.
        StartupOptions startupOptions = StartupOptionUtil.calculateStartupOption(binlogOffsetValue);
        logger.error("v3-当前的开始选项为={};offset={}", startupOptions.startupMode, startupOptions.binlogOffset);
        // Fetch size 1500 and a pool of 200 connections are fixed, schema change events are
        // excluded, and the configured connect timeout is read as milliseconds.
        MySqlSourceBuilder<BinlogCdcValue> mySqlSourceBuilder = MySqlSource.<BinlogCdcValue>builder()
                .hostname(jobContext.getDatabaseProperty().getHostName())
                .port(jobContext.getDatabaseProperty().getPort())
                .databaseList(dbLists)
                .tableList(tableList)
                .username(databaseProperty.getUserName())
                .password(databaseProperty.getPassword())
                .fetchSize(1500)
                .serverId(databaseProperty.getServerId())
                .startupOptions(startupOptions)
                .includeSchemaChanges(false)
                .connectionPoolSize(200)
                .connectTimeout(Duration.of(databaseProperty.getConnectTimeout(), ChronoUnit.MILLIS))
                .deserializer(jsonBinlogMetaDebeziumDeserializationSchema)
                .debeziumProperties(debeziumProperties)
                ;

       // The server time zone is overridden only when one is configured; otherwise the builder's
       // default applies.
       if (!StringUtils.isEmpty(databaseProperty.getConnectionTimeZone())) {
           mySqlSourceBuilder = mySqlSourceBuilder.serverTimeZone(databaseProperty.getConnectionTimeZone());
       }
        if (!StringUtils.isEmpty(databaseProperty.getServerId())) {
            mySqlSourceBuilder = mySqlSourceBuilder.serverId(databaseProperty.getServerId());
        }

        MySqlSource<BinlogCdcValue> mySqlSource = mySqlSourceBuilder.build();

        // Redis settings are read here while the job graph is built and passed into the process
        // function together with the starting offset.
        RedisConfig redisConfig = RedisConfig.getDefaultFromMainThread();
        // Source watermarks allow 200 ms of out-of-order events. Keying by full table name sends
        // every change of one table to the same subtask, which keeps that table's order through
        // the process function. The uid is built from server id and job id, so changing either one
        // stops checkpointed state from matching this operator on restore.
        return env
                .fromSource(mySqlSource, WatermarkStrategy.forBoundedOutOfOrderness(Duration.of(200, ChronoUnit.MILLIS)), databaseProperty.getName())
                .setParallelism(4)
                .keyBy(BinlogCdcValue::getFullTable)
                .process(new BinlogCheckpointProcessFunction(redisConfig, binlogOffsetValue))
                .uid(String.format("binlog-cdc-mp-%s-%s", databaseProperty.getServerId(), databaseProperty.getJobId()))
                .name(String.format("数据源:%s", databaseProperty.getName()))
                .setParallelism(4);
    }

    /**
     * Order matters: state backend and checkpoint settings are applied before the source is built,
     * and env.execute comes last, after the subclass has attached its sink.
     */
    protected void coreExecute() throws Exception {
        JobContext jobContext = JobContext.getInstance();

        // Blob server files go to the temp path from StorageUtil and are cleaned up every 120
        // seconds.
        Configuration configuration = new Configuration();
        configuration.set(BlobServerOptions.CLEANUP_INTERVAL, 120L);
        configuration.set(BlobServerOptions.STORAGE_DIRECTORY, StorageUtil.getTmpPath());

        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment(configuration);

        // Passing true enables incremental RocksDB checkpoints; the predefined options tune
        // RocksDB for spinning disks with more memory.
        EmbeddedRocksDBStateBackend rocksDBStateBackend = new EmbeddedRocksDBStateBackend(true);
        rocksDBStateBackend.setPredefinedOptions(PredefinedOptions.SPINNING_DISK_OPTIMIZED_HIGH_MEM);
        env.setStateBackend(rocksDBStateBackend);

        CheckpointConfigProperty configProperty = jobContext.getConfigProperty();
        String checkpointPath = configProperty.getCheckpointPath();
        env.getCheckpointConfig().setCheckpointStorage(checkpointPath);

        logger.error("cdc.checkpoint的PointStorage位置={};", configProperty.getCheckpointPath());
        // A checkpoint runs every 150 s with at least 20 s between them, one at a time and
        // exactly-once. Checkpoints are kept after cancellation, and up to 10 checkpoint failures
        // are tolerated. Restarts fall back to the cluster's configured strategy.
        env.enableCheckpointing(150000);
        env.setRestartStrategy(RestartStrategies.fallBackRestart());
        env.getCheckpointConfig().setMinPauseBetweenCheckpoints(20000);
        env.getCheckpointConfig().setCheckpointingMode(CheckpointingMode.EXACTLY_ONCE);
        env.getCheckpointConfig().setMaxConcurrentCheckpoints(1);
        env.getCheckpointConfig().setExternalizedCheckpointCleanup(CheckpointConfig.ExternalizedCheckpointCleanup.RETAIN_ON_CANCELLATION);
        env.getCheckpointConfig().setTolerableCheckpointFailureNumber(10);

        // The stored offset is read once here and shared by the source and executeCoreAction, so
        // both work from the same starting point.
        BinlogOffsetValue binlogOffsetValue = StartupOptionUtil.getBinlogOffsetValue(RedisConfig.getDefaultFromMainThread(), jobContext.getDatabaseProperty());
        SingleOutputStreamOperator<BinlogCdcValue> dataStreamSource = initDatabaseBinlog(env, binlogOffsetValue);

        executeCoreAction(env, dataStreamSource, binlogOffsetValue);
        env.execute(String.format("flink-v10-%s-%s-%s", this.getJobPrefixTitle(), jobContext.getEnv(), jobContext.getName(), jobContext.getDatabaseProperty().getJobId()));
    }

    /**
     * Called after the source stream exists and before execution; implementations attach their
     * sinks to dataStreamSource.
     */
    protected abstract void executeCoreAction(StreamExecutionEnvironment env,
                                              SingleOutputStreamOperator<BinlogCdcValue> dataStreamSource,
                                              BinlogOffsetValue binlogOffsetValue);

    /**
     * Short title placed into the submitted job name.
     */
    protected abstract String getJobPrefixTitle();


}
