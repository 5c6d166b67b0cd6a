package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonObject;

class PublicAPIStreamingEndpointsControllerTest {
    static final String S = "/publicapi/projects/STREAMS/streamingendpoints/";
    static String readerKey;
    static Process sse;
    static String sseUrl;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("se-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = p.name = "STREAMS";
        p.permissions.add(BackendHarness.item("se-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        Path events = Files.createTempFile("sse-events", ".txt");
        Files.writeString(events, "{\"user\":\"ann\",\"clicks\":3}\n{\"user\":\"bob\",\"clicks\":12,\"ok\":true}\n");
        sse = new ProcessBuilder("python3", new File("../stubs/sse_stub.py").getAbsolutePath(), "--port", "0", "--events", events.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        sseUrl = "http://localhost:" + new BufferedReader(new InputStreamReader(sse.getInputStream(), StandardCharsets.UTF_8)).readLine().split(" ")[1] + "/clicks";
        kafkaConnection("kafka-managed", "localhost:9092");
        ok(call("POST", S, adminKey(), "{\"id\":\"clicks\",\"type\":\"httpsse\",\"params\":{\"url\":\"" + sseUrl + "\"}}"));
    }

    @AfterAll
    static void stop() {
        if (sse != null) sse.destroy();
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    static String kafkaConnection(String name, String bootstrapServers) throws Exception {
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"" + name + "\",\"type\":\"Kafka\",\"params\":{\"bootstrapServers\":\"" + bootstrapServers + "\"}}"));
        return name;
    }

    @Test
    void createsModifiesAndDeletesAnEndpoint() throws Exception {
        JsonObject created = ok(call("POST", S, adminKey(), "{\"id\":\"raw\",\"type\":\"httpsse\",\"params\":{\"url\":\"http://localhost:1/a\"}}")).json();
        assertEquals("raw", created.get("id").getAsString());
        assertEquals(400, call("POST", S, adminKey(), "{\"id\":\"raw\",\"type\":\"httpsse\",\"params\":{}}").status());
        // Params left out of a modification keep the stored ones
        ok(call("PUT", S + "raw", adminKey(), "{\"id\":\"raw\",\"type\":\"httpsse\"}"));
        JsonObject got = ok(call("GET", S + "raw", readerKey, null)).json();
        assertEquals("http://localhost:1/a", got.getAsJsonObject("params").get("url").getAsString());
        assertTrue(ok(call("GET", S, readerKey, null)).body().contains("\"raw\""));
        ok(call("DELETE", S + "raw", adminKey(), null));
        assertEquals(404, call("GET", S + "raw", adminKey(), null).status());
    }

    @Test
    void createsAManagedEndpointOnAKafkaConnection() throws Exception {
        ok(call("POST", S + "managed", adminKey(), "{\"id\":\"orders\",\"creationSettings\":{\"connectionId\":\"kafka-managed\"}}"));
        JsonObject se = ok(call("GET", S + "orders", adminKey(), null)).json();
        assertEquals("kafka", se.get("type").getAsString());
        assertEquals("STREAMS_orders", se.getAsJsonObject("params").get("topic").getAsString());
        // Only streaming connections hold endpoints
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"se-files\",\"type\":\"Filesystem\",\"params\":{\"root\":\"/tmp\"}}"));
        String r = call("POST", S + "managed", adminKey(), "{\"id\":\"files\",\"creationSettings\":{\"connectionId\":\"se-files\"}}").body();
        assertTrue(r.contains("Invalid connection type for streaming endpoints : Filesystem"), r);
        assertEquals(404, call("POST", S + "managed", adminKey(), "{\"id\":\"x\",\"creationSettings\":{\"connectionId\":\"none\"}}").status());
    }

    @Test
    void setsAndGetsTheSchema() throws Exception {
        ok(call("PUT", S + "clicks/schema", adminKey(), "{\"columns\":[{\"name\":\"user\",\"type\":\"string\"}]}"));
        JsonObject schema = ok(call("GET", S + "clicks/schema", readerKey, null)).json();
        assertEquals("user", schema.getAsJsonArray("columns").get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(schema.get("userModified").getAsBoolean());
        assertEquals(400, call("PUT", S + "clicks/schema", adminKey(), "{\"columns\":[{\"name\":\"x\",\"type\":\"blob\"}]}").status());
    }

    @Test
    void samplesAnHttpSSEStream() throws Exception {
        JsonObject r = ok(call("POST", S + "clicks/actions/testAndDetectSettings/httpsse", adminKey(), "{\"limit\":2,\"timeout\":10,\"inferStorageTypes\":true}")).json();
        assertEquals(2, r.getAsJsonArray("messages").size());
        assertFalse(r.get("timedOut").getAsBoolean());
        assertEquals("[{\"name\":\"user\",\"type\":\"string\"},{\"name\":\"clicks\",\"type\":\"int\"},{\"name\":\"ok\",\"type\":\"boolean\"}]",
                r.getAsJsonObject("schemaDetected").getAsJsonArray("columns").toString());
        // Fewer events than the limit: what came within the timeout
        r = ok(call("POST", S + "clicks/actions/testAndDetectSettings/httpsse", adminKey(), "{\"limit\":5,\"timeout\":1}")).json();
        assertTrue(r.get("timedOut").getAsBoolean());
        assertEquals("string", r.getAsJsonObject("schemaDetected").getAsJsonArray("columns").get(1).getAsJsonObject().get("type").getAsString());
        assertEquals(400, call("POST", S + "clicks/actions/testAndDetectSettings/kafka", adminKey(), "{}").status());
    }

    @Test
    void samplesAKafkaTopic() throws Exception {
        try (KafkaClusterTestKit kafka = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true)
                .setNumBrokerNodes(1).setNumControllerNodes(1).build()).build()) {
            kafka.format();
            kafka.startup();
            kafka.waitForReadyBrokers();
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(kafka.clientProperties(), new StringSerializer(), new StringSerializer())) {
                producer.send(new ProducerRecord<>("STREAMS_events", "{\"id\":1,\"price\":2.5}")).get();
                producer.send(new ProducerRecord<>("STREAMS_events", "not json")).get();
            }
            kafkaConnection("kafka-live", kafka.bootstrapServers());
            ok(call("POST", S + "managed", adminKey(), "{\"id\":\"events\",\"creationSettings\":{\"connectionId\":\"kafka-live\"}}"));
            JsonObject r = ok(call("POST", S + "events/actions/testAndDetectSettings/kafka", adminKey(), "{\"limit\":2,\"timeout\":20,\"inferStorageTypes\":true}")).json();
            assertEquals("not json", r.getAsJsonArray("messages").get(1).getAsString());
            assertEquals("[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"price\",\"type\":\"double\"},{\"name\":\"message\",\"type\":\"string\"}]",
                    r.getAsJsonObject("schemaDetected").getAsJsonArray("columns").toString());
        }
    }

    @Test
    void reportsAnUnreachableKafkaBroker() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        kafkaConnection("kafka-down", "localhost:" + port);
        ok(call("POST", S + "managed", adminKey(), "{\"id\":\"down\",\"creationSettings\":{\"connectionId\":\"kafka-down\"}}"));
        BackendHarness.Response r = call("POST", S + "down/actions/testAndDetectSettings/kafka", adminKey(), "{\"timeout\":1}");
        assertEquals(500, r.status());
        assertTrue(r.body().contains("Could not reach the Kafka brokers of connection kafka-down"), r.body());
    }

    @Test
    void rules() throws Exception {
        for (String[] c : new String[][] {{"GET", "nope"}, {"PUT", "nope"}, {"DELETE", "nope"}, {"GET", "nope/schema"}, {"PUT", "nope/schema"},
                {"POST", "nope/actions/testAndDetectSettings/httpsse"}}) {
            BackendHarness.Response r = call(c[0], S + c[1], adminKey(), c[0].equals("GET") || c[0].equals("DELETE") ? null : "{\"id\":\"nope\",\"columns\":[]}");
            assertEquals(404, r.status(), c[0] + " " + c[1] + ": " + r.body());
        }
        assertEquals(403, call("POST", S, readerKey, "{\"id\":\"r\",\"type\":\"httpsse\",\"params\":{}}").status());
        assertEquals(403, call("POST", S + "managed", readerKey, "{\"id\":\"r\",\"creationSettings\":{\"connectionId\":\"kafka-managed\"}}").status());
        assertEquals(403, call("PUT", S + "clicks", readerKey, "{\"id\":\"clicks\",\"type\":\"httpsse\"}").status());
        assertEquals(403, call("PUT", S + "clicks/schema", readerKey, "{\"columns\":[]}").status());
        assertEquals(403, call("DELETE", S + "clicks", readerKey, null).status());
        assertEquals(403, call("POST", S + "clicks/actions/testAndDetectSettings/httpsse", readerKey, "{}").status());
    }
}
