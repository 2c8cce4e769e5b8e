/*
 * Keeps one pooled JDBC DataSource per driver class and URL for the whole JVM, building a Hikari
 * pool on the first request and returning the cached instance after that. Repeat calls are served
 * by a lock-free map lookup. Creation runs under a class-wide lock with a second check, so callers
 * that arrive together the first time share one pool.
 */
package com.synefen.flink.streaming.cores;

import com.synefen.event.core.exceptions.BadEventException;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceUtil {
    private static Logger logger = LoggerFactory.getLogger(DataSourceUtil.class);

    private final static Map<String, DataSource> dataSourceMapContainer = new ConcurrentHashMap<>();

    /**
     * The cache key leaves out username and password. A later call with the same driver and URL
     * but other credentials gets the pool built for the first caller.
     */
    public static DataSource getDataSource(String driverClassName, String url, String username, String password) {
        String dbKey = String.format("%s-%s", driverClassName, url);
        if (dataSourceMapContainer.containsKey(dbKey)) {
            return dataSourceMapContainer.get(dbKey);
        }

        synchronized (DataSourceUtil.class) {
            // Checked again under the lock because another thread may have created and stored the
            // pool between the unlocked check and taking the lock.
            if (dataSourceMapContainer.containsKey(dbKey)) {
                return dataSourceMapContainer.get(dbKey);
            }

            //创建连接池
            try {
                HikariDataSource dataSource = new HikariDataSource();
                //驱动
                dataSource.setDriverClassName(driverClassName);
                //连接字符串
                if (url.contains("rewriteBatchedStatements")) {
                    dataSource.setJdbcUrl(url);
                } else {
                    String separator = url.contains("?") ? "&" : "?";
                    dataSource.setJdbcUrl(String.format("%s%srewriteBatchedStatements=true", url, separator));
                }
                //用户名
                dataSource.setUsername(username);
                //密码
                dataSource.setPassword(password);
                dataSource.setAutoCommit(true);
                dataSource.setConnectionTimeout(260000);
                dataSource.setIdleTimeout(20000);
                dataSource.setMaxLifetime(1800000);
                dataSource.setMaximumPoolSize(100);
                dataSource.setMinimumIdle(3);
                //连接对象的自定义名字,便于监控
                dataSource.setPoolName("event-hikari");
                dataSourceMapContainer.put(dbKey, dataSource);

                logger.warn("V5-创建DataSource:dbKey={},ds.hash={}", dbKey, dataSource.hashCode());

                return dataSource;
            } catch (Exception ex) {
                logger.error("初始化DruidDataSource({})数据源发生异常:{}", url, ex);
                throw new BadEventException(ex);
            }
        }
    }
}
