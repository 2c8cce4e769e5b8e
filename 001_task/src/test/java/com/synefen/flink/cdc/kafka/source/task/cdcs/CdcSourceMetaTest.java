/*
 * Tests how CdcSourceMeta, parsed from a Debezium-style JSON record, derives the row id, the
 * domain id and the Kafka partition. It also tests how BinlogCdcValue takes a new binlog position.
 * The meta helper fixes the operation to an update and the source to database d1 at a fixed binlog
 * file and position, so each case varies only the table and the before and after rows.
 */
package com.synefen.flink.cdc.kafka.source.task.cdcs;

import com.synefen.event.core.JsonProviderImpl;
import com.synefen.event.core.exceptions.BadEventException;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CdcSourceMetaTest {

    /**
     * before and after are spliced in raw, so pass the text null for a missing row and a JSON
     * object otherwise.
     */
    static CdcSourceMeta meta(String table, String before, String after) {
        return new JsonProviderImpl().toObject(CdcSourceMeta.class, String.format(
                "{\"op\":\"u\",\"before\":%s,\"after\":%s,\"source\":{\"db\":\"d1\",\"table\":\"%s\",\"file\":\"mysql-bin.000001\",\"pos\":4}}",
                before, after, table));
    }

    @Test
    void idTakesPkIdThenPkIdThenIdFromBeforeThenAfter() {
        // With all three keys present, pk_id wins; without it, pkId wins over id. before is
        // searched first, so when before lacks every key the id comes from after, and with no key
        // in either row the id is null.
        assertEquals("p1", meta("t", "{\"id\":\"i1\",\"pkId\":\"p2\",\"pk_id\":\"p1\"}", "null").getId());
        assertEquals("p2", meta("t", "{\"id\":\"i1\",\"pkId\":\"p2\"}", "null").getId());
        assertEquals("i2", meta("t", "{\"name\":\"x\"}", "{\"id\":\"i2\"}").getId());
        assertNull(meta("t", "null", "{\"name\":\"x\"}").getId());
    }

    @Test
    void domainIdIsTheRowIdForOrganisationsElseDomainOrOrganisationColumn() {
        // For TENANT_ORGANIZATIONS the row's own id is the domain id and organization_id is
        // ignored. For other tables, DOMAINID in before beats organization_id, yet organization_id
        // in before beats DOMAINID in after, so before is searched whole before after is
        // consulted.
        assertEquals("o1", meta("TENANT_ORGANIZATIONS", "null", "{\"id\":\"o1\",\"organization_id\":\"x\"}").getDomainId());
        assertEquals("dm", meta("t", "{\"DOMAINID\":\"dm\",\"organization_id\":\"org\"}", "null").getDomainId());
        assertEquals("org", meta("t", "{\"organization_id\":\"org\"}", "{\"DOMAINID\":\"dm\"}").getDomainId());
        assertEquals("dm", meta("t", "{\"id\":\"1\"}", "{\"DOMAINID\":\"dm\"}").getDomainId());
    }

    @Test
    void partitionSpreadsThePartitionKeyOverThreePartitions() {
        assertEquals(0, meta("t", "null", "{\"organization_id\":\"org\"}").getPartition());
        // organization_id, then DOMAINID, then tenant_user_id (each longer than one character), then the primary key
        assertEquals(Math.abs("org-7".hashCode()) % 3,
                meta("t", "null", "{\"id\":\"9\",\"organization_id\":\"org-7\",\"DOMAINID\":\"dm-1\"}").getPartition());
        // organization_id "o" is only one character, so it is passed over and DOMAINID decides the
        // partition.
        assertEquals(Math.abs("dm-1".hashCode()) % 3,
                meta("t", "null", "{\"id\":\"9\",\"organization_id\":\"o\",\"DOMAINID\":\"dm-1\"}").getPartition());
        // With neither an organisation nor a domain column, tenant_user_id is hashed before the
        // primary key is tried.
        assertEquals(Math.abs("user-5".hashCode()) % 3,
                meta("t", "null", "{\"id\":\"9\",\"tenant_user_id\":\"user-5\"}").getPartition());
        // With only a primary key, id or pk_id is hashed, and Math.abs of the hash modulo 3 yields
        // a partition from 0 to 2.
        assertEquals(Math.abs("id-22".hashCode()) % 3, meta("t", "null", "{\"id\":\"id-22\"}").getPartition());
        assertEquals(Math.abs("pk-3".hashCode()) % 3, meta("t", "null", "{\"pk_id\":\"pk-3\"}").getPartition());
    }

    @Test
    void changeBinlogKeepsTheOffsetAndRejectsMetaWithoutFileOrPos() {
        // The note is built at creation from database, table and id as d1.t1=7.
        BinlogCdcValue cdcValue = BinlogCdcValue.create("7", "d1", "t1", "{}", null);
        // A map lacking file, pos or both is rejected with BadEventException.
        assertThrows(BadEventException.class, () -> cdcValue.changeBinlog(new HashMap<>()));
        assertThrows(BadEventException.class, () -> cdcValue.changeBinlog(Map.of("pos", 4L)));
        assertThrows(BadEventException.class, () -> cdcValue.changeBinlog(Map.of("file", "mysql-bin.000002")));

        // A full map replaces the file, position and GTID set, while the note set at creation is
        // kept.
        cdcValue.changeBinlog(Map.of("file", "mysql-bin.000002", "pos", 154L, "gtids", "0-1-9"));
        assertEquals("mysql-bin.000002", cdcValue.getBinlogFile());
        assertEquals(154L, cdcValue.getBinlogOffsetValue().getPos());
        assertEquals("0-1-9", cdcValue.getBinlogOffsetValue().getGtIds());
        assertEquals("d1.t1=7", cdcValue.getBinlogOffsetValue().getNote());
    }
}
