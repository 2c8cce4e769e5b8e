/*
 * Implements Flink's RichOutputFormat for strings with every lifecycle method empty, so records
 * given to writeRecord are accepted and dropped.
 */
package com.synefen.flink.cdc.kafka.source.task.cdcs;

import java.io.IOException;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;

public class MongoOutputFormat extends RichOutputFormat<String> {

    @Override
    public void configure(Configuration parameters) {

    }

    @Override
    public void open(int taskNumber, int numTasks) throws IOException {

    }

    @Override
    public void writeRecord(String record) throws IOException {

    }

    @Override
    public void close() throws IOException {

    }
}
