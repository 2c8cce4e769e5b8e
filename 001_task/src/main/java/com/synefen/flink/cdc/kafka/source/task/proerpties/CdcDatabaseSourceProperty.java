/*
 * A serializable set of MySQL CDC source settings filled by JobContext.create: host, port,
 * credentials, database and table lists, server id range, connect timeout, time zone, job name and
 * job id.
 */
package com.synefen.flink.cdc.kafka.source.task.proerpties;

import java.io.Serializable;

import lombok.Data;

@Data
public class CdcDatabaseSourceProperty implements Serializable {
    private String hostName;
    private int port;
    private String userName;
    private String password;
    //数据库列表(;分隔)
    private String dbList;
    //表列表(;分隔, db.table)
    private String tableList;
    //serverId范围, 如5400-5403(数据源并行度为4)
    private String serverId;
    //连接超时(毫秒)
    private long connectTimeout;
    private String connectionTimeZone;
    private String name;
    private String jobId;
}
