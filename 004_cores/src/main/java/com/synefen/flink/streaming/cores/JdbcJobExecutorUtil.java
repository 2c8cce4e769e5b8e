package com.synefen.flink.streaming.cores;

import com.synefen.event.core.dtos.HttpDomainRegionDTO;
import com.synefen.event.core.exceptions.BadEventException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class JdbcJobExecutorUtil {
    /**
     * 查询组织所在的地区及监管机构
     *
     * @param domainIds  组织ID
     * @param connection 数据库连接
     */
    public static Collection<HttpDomainRegionDTO> getDomainRegionDTOs(Collection<String> domainIds, Connection connection) {
        // Returns an empty mutable list without touching the connection.
        if (domainIds == null || domainIds.isEmpty()) {
            return new ArrayList<>();
        }
        // One placeholder per id, for example three ids give "in (?,?,?)". Ids with no row are
        // simply absent from the result, and the order follows what the database returns.
        String sql = String.format("select id, region_id, supervise_depart_id from tenant_organizations where id in (%s)",
                String.join(",", Collections.nCopies(domainIds.size(), "?")));
        List<HttpDomainRegionDTO> regionDTOs = new ArrayList<>();
        // Only the statement is closed here; the caller owns the connection.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int index = 1;
            for (String domainId : domainIds) {
                // Parameters are 1-based and bound in the collection's iteration order.
                statement.setString(index++, domainId);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    regionDTOs.add(HttpDomainRegionDTO.create(resultSet.getString("id"),
                            resultSet.getString("region_id"), resultSet.getString("supervise_depart_id")));
                }
            }
        } catch (SQLException ex) {
            throw new BadEventException(ex);
        }
        return regionDTOs;
    }
}
