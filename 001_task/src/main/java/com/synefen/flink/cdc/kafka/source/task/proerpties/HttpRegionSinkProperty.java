/*
 * Holds one pairing of a region prefix with an API, parsed from a dispatch.region property and
 * used to test whether a region id belongs to that API.
 */
package com.synefen.flink.cdc.kafka.source.task.proerpties;

import java.io.Serializable;

import lombok.Data;
import org.springframework.util.StringUtils;

@Data
public class HttpRegionSinkProperty implements Serializable {
    private String regionIdPrefix;
    private String api;

    public static HttpRegionSinkProperty create(String regionIdPrefix, String api) {
        HttpRegionSinkProperty sinkProperty = new HttpRegionSinkProperty();
        sinkProperty.setApi(api);
        sinkProperty.setRegionIdPrefix(regionIdPrefix);
        return sinkProperty;
    }

    public static HttpRegionSinkProperty getRegionConfigProperty(String name, String value) {
        if (!StringUtils.hasLength(name)) return null;

        // For "dispatch.region_10" the text after the first underscore, "10", becomes the prefix
        // and the value becomes the API, and parts after any later underscore are dropped.
        if (name.startsWith("dispatch.region") && name.contains("_")) {
            String regionPrefix = name.split("_")[1];
            return create(regionPrefix, value);
        }
        return null;
    }

    /**
     * With prefix "10", region "1001" matches and "2001" does not, and an empty prefix or id never
     * matches.
     */
    public boolean isMatchedApi(String regionId) {
        if (!StringUtils.hasLength(getRegionIdPrefix()) || !StringUtils.hasLength(regionId)) {
            return false;
        }
        return regionId.startsWith(getRegionIdPrefix());
    }
}
