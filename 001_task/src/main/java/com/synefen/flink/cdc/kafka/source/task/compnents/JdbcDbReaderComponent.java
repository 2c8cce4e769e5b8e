/*
 * Looks up an organization's region id and institutional code by id over JDBC. The connection
 * settings are serialized with the object. The DataSource is transient and is created on the first
 * getOrgInfo call, so after deserialization it is rebuilt in the receiving JVM. Each call opens a
 * connection and closes it together with the statement and result set.
 */
package com.synefen.flink.cdc.kafka.source.task.compnents;

import com.synefen.event.core.exceptions.BadEventException;
import com.synefen.flink.cdc.kafka.source.task.compnents.dtos.OrgInfoDTO;
import com.synefen.flink.streaming.cores.DataSourceUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 读取组织信息(tenant_organizations)
 */
public class JdbcDbReaderComponent implements Serializable {
    private final String driverClassName;
    private final String url;
    private final String userName;
    private final String password;

    private transient DataSource dataSource;

    public JdbcDbReaderComponent(String driverClassName, String url, String userName, String password) {
        this.driverClassName = driverClassName;
        this.url = url;
        this.userName = userName;
        this.password = password;
    }

    /**
     * 根据组织ID获取区域编码和机构代码; 不存在时返回null
     */
    public OrgInfoDTO getOrgInfo(String domainId) {
        // The field is null on a fresh or deserialized instance, so the pool is built here on
        // first use.
        if (this.dataSource == null) {
            this.dataSource = DataSourceUtil.getDataSource(driverClassName, url, userName, password);
        }
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "select region_id, institutional_code from tenant_organizations where id = ?")) {
            statement.setString(1, domainId);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Returns null when no row matches; if several rows match, only the first is read.
                if (!resultSet.next()) {
                    return null;
                }
                return OrgInfoDTO.create(resultSet.getString("region_id"), resultSet.getString("institutional_code"));
            }
        } catch (SQLException ex) {
            // SQLException is rethrown as the unchecked BadEventException, so callers need no
            // checked handling.
            throw new BadEventException(ex);
        }
    }
}
