/*
 * Checks that DataSourceUtil hands out one pooled Hikari data source per driver and URL, adds the
 * batch-rewrite flag to the JDBC URL, and yields working connections.
 */
package com.synefen.flink.streaming.cores;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataSourceUtilTest {
    static final String DRIVER = "com.mysql.cj.jdbc.Driver";

    @Test
    void onePoolPerDriverAndUrlWithBatchRewriteAdded() throws Exception {
        DataSource dataSource = DataSourceUtil.getDataSource(DRIVER, "jdbc:mysql://127.0.0.1:3306/cdc_demo", "cdc", "cdc");
        // Other credentials on the same driver and URL return the same pool instance.
        assertSame(dataSource, DataSourceUtil.getDataSource(DRIVER, "jdbc:mysql://127.0.0.1:3306/cdc_demo", "other", "other"));
        assertEquals("jdbc:mysql://127.0.0.1:3306/cdc_demo?rewriteBatchedStatements=true", ((HikariDataSource) dataSource).getJdbcUrl());

        // A URL that already has a query string counts as a different key and gets the flag joined
        // with an ampersand instead of a question mark.
        DataSource withQuery = DataSourceUtil.getDataSource(DRIVER, "jdbc:mysql://127.0.0.1:3306/cdc_demo?useSSL=false", "cdc", "cdc");
        assertNotSame(dataSource, withQuery);
        assertEquals("jdbc:mysql://127.0.0.1:3306/cdc_demo?useSSL=false&rewriteBatchedStatements=true",
                ((HikariDataSource) withQuery).getJdbcUrl());

        // Needs a reachable MySQL at that address holding the tenant_organizations table; a count
        // query always returns one row.
        try (Connection connection = dataSource.getConnection();
             ResultSet resultSet = connection.createStatement().executeQuery("select count(*) from tenant_organizations")) {
            assertTrue(resultSet.next());
        }
    }
}
