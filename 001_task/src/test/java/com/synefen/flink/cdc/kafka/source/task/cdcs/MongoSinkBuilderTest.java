/*
 * Runs a local Flink job that writes two JSON strings through the sink from MongoSinkBuilder into
 * an in-memory MongoDB server. It then reads the collection back sorted by _id and checks that
 * each string arrived as an equal document, nested object included.
 */
package com.synefen.flink.cdc.kafka.source.task.cdcs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.List;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.bson.Document;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MongoSinkBuilderTest {

    @Test
    void eachJsonStringBecomesADocument() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Binding picks a free port and gives the connection string that both the sink and the
        // checking client use.
        String uri = server.bindAndGetConnectionString();
        try (MongoClient client = MongoClients.create(uri)) {
            StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
            env.fromElements("{\"_id\":1,\"name\":\"a\",\"org\":{\"id\":\"o1\"}}", "{\"_id\":2,\"name\":\"b\"}")
                    .sinkTo(MongoSinkBuilder.build(uri, "cdc", "employees"));
            // execute blocks until the bounded job ends, so every document is written before the
            // read below.
            env.execute();

            List<Document> documents = client.getDatabase("cdc").getCollection("employees")
                    .find().sort(Sorts.ascending("_id")).into(new ArrayList<>());
            assertEquals(List.of(Document.parse("{\"_id\":1,\"name\":\"a\",\"org\":{\"id\":\"o1\"}}"),
                    Document.parse("{\"_id\":2,\"name\":\"b\"}")), documents);
        } finally {
            // Shutting the server down in finally keeps a failed assertion from leaving it bound.
            server.shutdownNow();
        }
    }
}
