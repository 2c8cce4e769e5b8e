/*
 * Flink output format that applies each JSON change record to a Redis-backed cache. open builds
 * the JSON parser and the cache provider from the Redis settings given to the constructor.
 * writeRecord parses the record, translates it into a binlog map and upserts it into the cache,
 * and close releases the provider. open must run before writeRecord or close, since both providers
 * stay null until then.
 */
package com.synefen.flink.cdc.kafka.source.task.cdcs;

import com.alibaba.fastjson.JSONObject;
import com.synefen.event.core.JsonProvider;
import com.synefen.event.core.JsonProviderImpl;
import com.synefen.event.job.core.domain.BeanFactory;
import com.synefen.event.job.core.domain.BinlogMapTranslator;
import com.synefen.event.job.core.domain.CacheProvider;
import com.synefen.event.job.core.domain.dtos.BinlogMapDTO;
import com.synefen.event.job.core.domain.dtos.RedisConfig;

import java.io.IOException;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;

public class RedisOutputFormat extends RichOutputFormat<String> {

    private static final String securityStationPersonSetKeyFormat = "baibaodunflow:tenant_station_persons:set:%s_%s";
    private static final String employeeStationSetKeyFormat = "obpm2:tenant_employee_in_stations:set:%s";
    private static final String superviseOrganizationKeyFormat = "obpm2:tenant_organizations_in_supervises:set:%s";
    private static final String employeeHSetKeyFormat = "obpm2:tenant_organizations_employees:%s";
    private static final String departmentLevelKeyFormat = "organizationauth:tlk_departmentlevel:%s";
    private static final String departmentLevelTableName = "tlk_departmentlevel";
    private static final String departmentLevelOrganizationKeySetFormat = "organizationauth:departmentlevel:set:%s";
    private static final String NUM_OF_SECURITY_MEN = "numofsecuritymen";
    private static final String NUM_OF_SECURITY_STATIONS = "numofsecuritystation";

    /**
     * Only the configuration is set at construction; the providers built from it are created per
     * task in open.
     */
    private final RedisConfig redisConfig;

    private    JsonProvider jsonProvider;

    private CacheProvider cacheProvider;

    public RedisOutputFormat(RedisConfig redisConfig) {
        this.redisConfig = redisConfig;
    }

    @Override
    public void configure(Configuration parameters) {

    }

    @Override
    public void open(int taskNumber, int numTasks) throws IOException {
        this.jsonProvider = new JsonProviderImpl();
        this.cacheProvider = BeanFactory.getCacheProvider(this.redisConfig);
    }

    @Override
    public void writeRecord(String record) throws IOException {
        // Parses into a generic JSONObject so the translator can read whatever columns the event
        // carries.
        JSONObject data = this.jsonProvider.toObject(JSONObject.class, record);
        BinlogMapDTO binlogMapDTO = BinlogMapTranslator.translate(data);
        this.cacheProvider.upset(binlogMapDTO);
    }

    @Override
    public void close() throws IOException {
        // Closes the provider created in open; calling close without open would hit a null
        // provider.
        this.cacheProvider.close();
    }

}
