/*
 * Immutable holder pairing a region code with an institutional code; both are set once, through
 * the constructor or the equivalent create factory, and are only read afterwards.
 */
package com.synefen.flink.cdc.kafka.source.task.compnents.dtos;

public class OrgInfoDTO {

    private final String regionCode;

    private final String institutionalCode;

    public OrgInfoDTO(String regionCode, String institutionalCode) {
        this.regionCode = regionCode;
        this.institutionalCode = institutionalCode;
    }

    public static OrgInfoDTO create(String regionCode, String institutionalCode) {
        return new OrgInfoDTO(regionCode, institutionalCode);
    }

    public String getRegionCode() {
        return this.regionCode;
    }

    public String getInstitutionalCode() {
        return this.institutionalCode;
    }

}
