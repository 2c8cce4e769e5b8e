/*
 * A serializable record of organization id, region id and supervising department id.
 * JdbcJobExecutorUtil builds one through create for each result row.
 */
package com.synefen.event.core.dtos;

import java.io.Serializable;

import lombok.Data;

/**
 * 组织所在的地区及监管机构
 */
@Data
public class HttpDomainRegionDTO implements Serializable {
    private String domainId;
    private String regionId;
    private String superviseDepartId;

    public static HttpDomainRegionDTO create(String domainId, String regionId, String superviseDepartId) {
        HttpDomainRegionDTO regionDTO = new HttpDomainRegionDTO();
        regionDTO.setDomainId(domainId);
        regionDTO.setRegionId(regionId);
        regionDTO.setSuperviseDepartId(superviseDepartId);
        return regionDTO;
    }
}
