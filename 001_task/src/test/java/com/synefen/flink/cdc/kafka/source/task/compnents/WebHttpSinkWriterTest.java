package com.synefen.flink.cdc.kafka.source.task.compnents;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.synefen.flink.cdc.kafka.source.task.proerpties.HttpRegionSinkProperty;
import com.synefen.flink.streaming.cores.DataSourceUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class WebHttpSinkWriterTest {

    /** a region sub-station: answers with the status given, and keeps the "items" of every post it answers 200 */
    static HttpServer station(List<JSONObject> items, AtomicInteger status) throws Exception {
        // Port 0 lets the OS pick a free port, which stationAt reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The handler runs on the server's threads, so adding to the shared list is
            // synchronised on the list.
            synchronized (items) {
                // Items are kept only when answering 200, so a rejected post leaves no trace in
                // the list.
                if (status.get() == 200) {
                    JSON.parseObject(body).getJSONArray("items").forEach(item -> items.add((JSONObject) item));
                }
            }
            // Length -1 sends the status with no response body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Builds a create record for cdc_demo.tenant_employees with the given id and organization_id.
     */
    static String record(String id, String orgId) {
        return String.format("{\"op\":\"c\",\"before\":null,\"after\":{\"id\":\"%s\",\"organization_id\":\"%s\"},"
                + "\"source\":{\"db\":\"cdc_demo\",\"table\":\"tenant_employees\"}}", id, orgId);
    }

    /** the setting of the station for the regions that start with the key's prefix */
    static HttpRegionSinkProperty stationAt(String regionKey, HttpServer station) {
        // The URL targets /sink, which the handler registered on / also serves.
        return HttpRegionSinkProperty.getRegionConfigProperty(regionKey,
                "http://127.0.0.1:" + station.getAddress().getPort() + "/sink");
    }

    static Connection connection() throws Exception {
        return DataSourceUtil.getDataSource("com.mysql.cj.jdbc.Driver",
                "jdbc:mysql://127.0.0.1:3306/cdc_demo", "cdc", "cdc").getConnection();
    }

    /**
     * Sorting the keys makes the checks independent of post order.
     */
    static List<String> keys(List<JSONObject> items) {
        return items.stream().map(item -> item.getString("key")).sorted().collect(Collectors.toList());
    }

    @Test
    void recordsArePostedOnceToTheStationOfTheirRegion() throws Exception {
        String run = UUID.randomUUID().toString().substring(0, 8);
        List<JSONObject> guangzhou = new ArrayList<>();
        List<JSONObject> shenzhen = new ArrayList<>();
        HttpServer guangzhouStation = station(guangzhou, new AtomicInteger(200));
        HttpServer shenzhenStation = station(shenzhen, new AtomicInteger(200));
        Connection connection = connection();
        try (Statement statement = connection.createStatement()) {
            // Region codes 440100 and 440300 match the two station prefixes, while 110000 matches
            // neither.
            statement.execute(String.format("insert into tenant_organizations values ('gz-%1$s', '440100', 'sd-gz', null),"
                    + " ('sz-%1$s', '440300', 'sd-sz', null), ('bj-%1$s', '110000', 'sd-bj', null)", run));
        }
        List<HttpRegionSinkProperty> stations = List.of(
                stationAt("dispatch.region_4401", guangzhouStation),
                stationAt("dispatch.region_4403", shenzhenStation));

        // The topic pattern has [dbName] and [tableName] filled in from the record, giving
        // cdc.cdc_demo.tenant_employees as checked below.
        WebHttpSinkWriter writer = new WebHttpSinkWriter(100, 600_000, stations, "cdc.[dbName].[tableName]", connection);
        writer.write(record("1", "gz-" + run), null);
        writer.write(record("2", "sz-" + run), null);
        writer.write(record("3", "bj-" + run), null);
        writer.flush(false);
        // A second flush right after the first must post nothing again, which the single copy of
        // each key below proves.
        writer.flush(false);
        writer.write(record("4", "sz-" + run), null);
        // flush(true) sends record 4, which was written after the earlier flushes.
        writer.flush(true);
        writer.close();
        guangzhouStation.stop(0);
        shenzhenStation.stop(0);

        // numeric regions: the key carries region and supervise depart; no station of its own: the first station
        assertEquals(List.of("1#no_region#440100#sd-gz", "3#no_region#110000#sd-bj"), keys(guangzhou));
        assertEquals(List.of("2#no_region#440300#sd-sz", "4#no_region#440300#sd-sz"), keys(shenzhen));
        assertEquals(Collections.singleton("cdc.cdc_demo.tenant_employees"),
                shenzhen.stream().map(item -> item.getString("topic")).collect(Collectors.toSet()));
        // Each item carries the organisation id as domainId and the record text, unchanged, as
        // value.
        assertEquals("sz-" + run, shenzhen.get(0).getString("domainId"));
        assertEquals(record("2", "sz-" + run), shenzhen.get(0).getString("value"));
    }

    @Test
    void eachMatchingStationGetsTheKeyOnceAndUnroutedRecordsGoToTheFirstStation() throws Exception {
        String run = UUID.randomUUID().toString().substring(0, 8);
        List<JSONObject> city = new ArrayList<>();
        List<JSONObject> province = new ArrayList<>();
        HttpServer cityStation = station(city, new AtomicInteger(200));
        HttpServer provinceStation = station(province, new AtomicInteger(200));
        Connection connection = connection();
        try (Statement statement = connection.createStatement()) {
            // The nr organisation row has no region code.
            statement.execute(String.format("insert into tenant_organizations values ('gz-%1$s', '440100', 'sd-gz', null),"
                    + " ('nr-%1$s', null, null, null)", run));
        }
        // The prefixes 4401 and 44 overlap, so region 440100 matches both stations.
        WebHttpSinkWriter writer = new WebHttpSinkWriter(100, 600_000, List.of(
                stationAt("dispatch.region_4401", cityStation),
                stationAt("dispatch.region_44", provinceStation)),
                "cdc.[dbName].[tableName]", connection);
        writer.write(record("1", "gz-" + run), null);
        writer.write(record("2", "nr-" + run), null);   // organisation without region id
        writer.write(record("3", "none-" + run), null); // organisation without a row
        writer.write(record("4", ""), null);            // no organisation
        writer.flush(false);
        writer.close();
        cityStation.stop(0);
        provinceStation.stop(0);

        // The province station gets record 1 only once. Records with no region, no organisation
        // row or no organisation id carry their bare id as key and go only to the first station.
        assertEquals(List.of("1#no_region#440100#sd-gz"), keys(province));
        assertEquals(List.of("1#no_region#440100#sd-gz", "2", "3", "4"), keys(city));
    }

    @Test
    void aFailedPostKeepsTheBatchForTheNextFlushAndCloseStopsTheTimer() throws Exception {
        String run = UUID.randomUUID().toString().substring(0, 8);
        List<JSONObject> items = new ArrayList<>();
        // The station starts out answering 500.
        AtomicInteger status = new AtomicInteger(500);
        HttpServer station = station(items, status);
        Connection connection = connection();
        try (Statement statement = connection.createStatement()) {
            statement.execute(String.format("insert into tenant_organizations values ('gz-%s', '440100', 'sd-gz', null)", run));
        }
        WebHttpSinkWriter writer = new WebHttpSinkWriter(100, 600_000, List.of(stationAt("dispatch.region_4401", station)),
                "cdc.[dbName].[tableName]", connection);
        writer.write(record("1", "gz-" + run), null);
        // The rejected post surfaces from flush as an IOException.
        assertThrows(IOException.class, () -> writer.flush(false));
        status.set(200);
        // Once the station answers 200, the same batch is posted again without the record being
        // written a second time.
        writer.flush(false);
        writer.close();
        station.stop(0);

        // Only one copy arrives, since the 500 answer stored nothing.
        assertEquals(List.of("1#no_region#440100#sd-gz"), keys(items));
        // the timer's thread (Executors' "pool-N-thread-M") ends with the writer
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Every executor thread still present after close is joined for up to five seconds and
            // must then be dead.
            if (thread.getName().startsWith("pool-")) {
                thread.join(5_000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }
}
