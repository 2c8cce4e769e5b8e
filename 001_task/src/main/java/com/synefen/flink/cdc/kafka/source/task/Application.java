/*
 * Builds the job setup and starts the MySQL binlog to Kafka job. It loads the classpath properties
 * file, merges in the command-line arguments and sets the process-wide default Redis connection.
 * It then stores the static JobContext and creates the JDBC organization reader before running
 * DbStreamCdcKafkaJob. The Redis default and the JobContext instance are both set here, before the
 * job object is built.
 */
package com.synefen.flink.cdc.kafka.source.task;

import com.synefen.event.job.core.domain.dtos.RedisConfig;
import com.synefen.flink.cdc.kafka.source.task.compnents.JdbcDbReaderComponent;
import com.synefen.flink.cdc.kafka.source.task.jobs.DbStreamCdcKafkaJob;
import com.synefen.flink.cdc.kafka.source.task.proerpties.Constants;

import java.io.IOException;
import java.io.InputStream;

import org.apache.flink.api.java.utils.ParameterTool;

/**
 * 启动类: MySQL binlog -> Kafka
 * <p>
 * 配置文件(application.properties)的任意项都可由命令行参数覆盖, 如:
 * --PARAM_JOB_ID job1 --PARAM_ENV dev [--PARAM_BINLOG_SKIP_REDIS_CALCULATE skip-redis]
 */
public class Application {
    public static final String SETTINGS_FILE = "application.properties";

    public static void main(String[] args) throws Exception {
        ParameterTool parameterTool = settings(args);
        // The host is required. getInt without a default also fails when the port is missing or
        // not a number. The password may be absent; RedisConfig.create turns null into an empty
        // string.
        RedisConfig.setDefaultFromMainThread(RedisConfig.create(parameterTool.getRequired(Constants.REDIS_HOST),
                parameterTool.getInt(Constants.REDIS_PORT), parameterTool.get(Constants.REDIS_PASSWORD)));
        JobContext.create(parameterTool);
        JdbcDbReaderComponent jdbcDbReaderComponent = new JdbcDbReaderComponent(
                parameterTool.getRequired(Constants.JDBC_DRIVER_CLASS_NAME), parameterTool.getRequired(Constants.JDBC_URL),
                parameterTool.getRequired(Constants.JDBC_USER_NAME), parameterTool.get(Constants.JDBC_PASSWORD));
        new DbStreamCdcKafkaJob(jdbcDbReaderComponent).execute();
    }

    /**
     * 配置文件(application.properties)与命令行参数(命令行优先)
     */
    static ParameterTool settings(String[] args) throws IOException {
        try (InputStream inputStream = Application.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            // mergeWith lets a key from the arguments replace the same key from the file. For
            // example, PARAM_ENV=prod in the file with --PARAM_ENV dev on the command line gives
            // dev.
            return ParameterTool.fromPropertiesFile(inputStream).mergeWith(ParameterTool.fromArgs(args));
        }
    }
}
