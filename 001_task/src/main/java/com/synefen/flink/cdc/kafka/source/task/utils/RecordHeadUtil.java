/*
 * Builds the Kafka record headers for one change event from its source meta. The domain id is
 * always added first when it is present; the region code and institutional code are added only
 * when an organisation row is found for that id. Each value is stored as UTF-8 bytes.
 */
package com.synefen.flink.cdc.kafka.source.task.utils;

import com.synefen.flink.cdc.kafka.source.task.cdcs.CdcSourceMeta;
import com.synefen.flink.cdc.kafka.source.task.compnents.JdbcDbReaderComponent;
import com.synefen.flink.cdc.kafka.source.task.compnents.dtos.OrgInfoDTO;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;

/**
 * Kafka记录头: 组织ID, 以及该组织的区域编码和机构代码
 */
public class RecordHeadUtil {
    public static final String HEADER_DOMAIN_ID = "domainId";
    public static final String HEADER_REGION_CODE = "regionCode";
    public static final String HEADER_INSTITUTIONAL_CODE = "institutionalCode";

    /**
     * Returns an empty header set, not null, when the meta has no domain id, so the organisation
     * lookup runs only for a non-empty id.
     */
    public static Headers extractHeaders(CdcSourceMeta sourceMeta, JdbcDbReaderComponent jdbcDbReaderComponent) {
        Headers headers = new RecordHeaders();
        String domainId = sourceMeta.getDomainId();
        if (StringUtils.isEmpty(domainId)) {
            return headers;
        }
        addHeader(headers, HEADER_DOMAIN_ID, domainId);
        OrgInfoDTO orgInfo = jdbcDbReaderComponent.getOrgInfo(domainId);
        if (orgInfo != null) {
            addHeader(headers, HEADER_REGION_CODE, orgInfo.getRegionCode());
            addHeader(headers, HEADER_INSTITUTIONAL_CODE, orgInfo.getInstitutionalCode());
        }
        return headers;
    }

    /**
     * Null and empty values add no header, so a consumer may find a key missing rather than empty.
     */
    private static void addHeader(Headers headers, String key, String value) {
        if (!StringUtils.isEmpty(value)) {
            headers.add(key, value.getBytes(StandardCharsets.UTF_8));
        }
    }
}
