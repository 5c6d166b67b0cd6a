/*
 * Exercises the project streaming-endpoint routes end to end against a backend started by
 * BackendHarness. The one-time setup grants a reader user READ_CONF on project STREAMS, launches a
 * Python SSE stub fed from a temp file of two JSON events, registers endpoint "clicks" on it, and
 * registers the Kafka connection "kafka-managed". Tests share that state, so they rely on "clicks"
 * and "kafka-managed" existing and none of them deletes them. Each test drives calls as admin or
 * reader and asserts status codes and bodies, with ok failing any non-200 and returning the
 * response for chaining.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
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
    /**
     * Ends with a slash so ids and sub-routes are appended directly, e.g. S + "clicks/schema"; S
     * alone is the list and create route.
     */
    static final String S = "/publicapi/projects/STREAMS/streamingendpoints/";
    static String readerKey;
    /**
     * Kept static so stop can destroy the stub process started in setup.
     */
    static Process sse;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("se-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = p.name = "STREAMS";
        p.permissions.add(BackendHarness.item("se-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        // The second event carries an extra "ok" field, so a schema inferred over both lines has
        // three columns, as samplesAnHttpSSEStream expects.
        Path events = Files.writeString(Files.createTempFile("sse-events", ".txt"), "{\"user\":\"ann\",\"clicks\":3}\n{\"user\":\"bob\",\"clicks\":12,\"ok\":true}\n");
        // Port 0 lets the stub pick a free port, and stderr is inherited so stub errors reach the
        // test output, while stdout stays readable for the port.
        sse = new ProcessBuilder("python3", new File("../stubs/sse_stub.py").getAbsolutePath(), "--port", "0", "--events", events.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the stub prints its first line, then takes the second space-separated token
        // as the port: a line like "word 54321" yields "54321".
        String port = new BufferedReader(new InputStreamReader(sse.getInputStream(), StandardCharsets.UTF_8)).readLine().split(" ")[1];
        ok(call("POST", S, adminKey(), "{\"id\":\"clicks\",\"type\":\"httpsse\",\"params\":{\"url\":\"http://localhost:" + port + "/clicks\"}}"));
        // The shown tests only create endpoints on this connection and never sample it, so nothing
        // has to listen at this address.
        kafkaConnection("kafka-managed", "localhost:9092");
    }

    @AfterAll
    static void stop() {
        // Null check because setup can fail before the process starts.
        if (sse != null) sse.destroy();
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        // The body is the assertion message, so a failure shows the server's error text.
        assertEquals(200, r.status(), r.body());
        return r;
    }

    static void kafkaConnection(String name, String bootstrapServers) throws Exception {
        // The JSON is built by concatenation, so name and servers must not contain quotes or
        // backslashes.
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"" + name + "\",\"type\":\"Kafka\",\"params\":{\"bootstrapServers\":\"" + bootstrapServers + "\"}}"));
    }

    @Test
    void createsModifiesAndDeletesAnEndpoint() throws Exception {
        assertEquals("raw", ok(call("POST", S, adminKey(), "{\"id\":\"raw\",\"type\":\"httpsse\",\"params\":{\"url\":\"http://localhost:1/a\"}}")).json().get("id").getAsString());
        // Posting again with the existing id "raw" must answer 400.
        assertEquals(400, call("POST", S, adminKey(), "{\"id\":\"raw\",\"type\":\"httpsse\",\"params\":{}}").status());
        // Params left out of a modification keep the stored ones
        ok(call("PUT", S + "raw", adminKey(), "{\"id\":\"raw\",\"type\":\"httpsse\"}"));
        // Confirms the URL stored at creation survived the params-less PUT.
        assertEquals("http://localhost:1/a", ok(call("GET", S + "raw", readerKey, null)).json().getAsJsonObject("params").get("url").getAsString());
        assertTrue(ok(call("GET", S, readerKey, null)).body().contains("\"raw\""));
        ok(call("DELETE", S + "raw", adminKey(), null));
        assertEquals(404, call("GET", S + "raw", adminKey(), null).status());
    }

    @Test
    void createsAManagedEndpointOnAKafkaConnection() throws Exception {
        // Only the id and connection are sent; the server fills in type and topic.
        ok(call("POST", S + "managed", adminKey(), "{\"id\":\"orders\",\"creationSettings\":{\"connectionId\":\"kafka-managed\"}}"));
        JsonObject se = ok(call("GET", S + "orders", adminKey(), null)).json();
        // Type and topic are joined so one assert checks both; the topic is project key,
        // underscore, id: STREAMS + orders gives STREAMS_orders.
        assertEquals("kafka STREAMS_orders", se.get("type").getAsString() + " " + se.getAsJsonObject("params").get("topic").getAsString());
        // Only streaming connections hold endpoints
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"se-files\",\"type\":\"Filesystem\",\"params\":{\"root\":\"/tmp\"}}"));
        // Only the message is checked, not the status code.
        String r = call("POST", S + "managed", adminKey(), "{\"id\":\"files\",\"creationSettings\":{\"connectionId\":\"se-files\"}}").body();
        assertTrue(r.contains("Invalid connection type for streaming endpoints"), r);
    }

    @Test
    void setsAndGetsTheSchema() throws Exception {
        ok(call("PUT", S + "clicks/schema", adminKey(), "{\"columns\":[{\"name\":\"user\",\"type\":\"string\"}]}"));
        // After a PUT the schema comes back with the same columns plus userModified true.
        assertEquals("{\"columns\":[{\"name\":\"user\",\"type\":\"string\"}],\"userModified\":true}", ok(call("GET", S + "clicks/schema", readerKey, null)).body());
        // An unknown column type such as "blob" is rejected with 400.
        assertEquals(400, call("PUT", S + "clicks/schema", adminKey(), "{\"columns\":[{\"name\":\"x\",\"type\":\"blob\"}]}").status());
    }

    @Test
    void samplesAnHttpSSEStream() throws Exception {
        String sample = S + "clicks/actions/testAndDetectSettings/httpsse";
        // A limit of 2 matches the two events the stub serves.
        JsonObject r = ok(call("POST", sample, adminKey(), "{\"limit\":2,\"timeout\":10,\"inferStorageTypes\":true}")).json();
        assertEquals(2, r.getAsJsonArray("messages").size());
        // Columns follow first appearance: user and clicks come from the first event, ok only from
        // the second; 3 infers int and true infers boolean.
        assertEquals("[{\"name\":\"user\",\"type\":\"string\"},{\"name\":\"clicks\",\"type\":\"int\"},{\"name\":\"ok\",\"type\":\"boolean\"}]",
                r.getAsJsonObject("schemaDetected").getAsJsonArray("columns").toString());
        // Fewer events than the limit: what came within the timeout
        r = ok(call("POST", sample, adminKey(), "{\"limit\":5,\"timeout\":1}")).json();
        // With a limit of 5 and only two events, sampling ends at the 1 s timeout and reports
        // timedOut rather than failing.
        assertTrue(r.get("timedOut").getAsBoolean());
        // "clicks" is an httpsse endpoint, so sampling it through the kafka route answers 400.
        assertEquals(400, call("POST", S + "clicks/actions/testAndDetectSettings/kafka", adminKey(), "{}").status());
    }

    @Test
    void samplesAKafkaTopicThenReportsItsBrokerGone() throws Exception {
        String sample = S + "events/actions/testAndDetectSettings/kafka";
        // A one-node in-process cluster acting as both broker and controller; try-with-resources
        // shuts it down at the end of the block, which the final assertions depend on.
        try (KafkaClusterTestKit kafka = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true)
                .setNumBrokerNodes(1).setNumControllerNodes(1).build()).build()) {
            // Format, startup and wait must run in this order before any client connects.
            kafka.format();
            kafka.startup();
            kafka.waitForReadyBrokers();
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(kafka.clientProperties(), new StringSerializer(), new StringSerializer())) {
                // get() blocks until the broker acknowledges, so both records exist before
                // sampling; the topic matches what managed creation derives for id "events".
                producer.send(new ProducerRecord<>("STREAMS_events", "{\"id\":1,\"price\":2.5}")).get();
                // A record that is not JSON is returned as its raw string, and the expected schema
                // has an extra string column named "message".
                producer.send(new ProducerRecord<>("STREAMS_events", "not json")).get();
            }
            kafkaConnection("kafka-live", kafka.bootstrapServers());
            ok(call("POST", S + "managed", adminKey(), "{\"id\":\"events\",\"creationSettings\":{\"connectionId\":\"kafka-live\"}}"));
            JsonObject r = ok(call("POST", sample, adminKey(), "{\"limit\":2,\"timeout\":20,\"inferStorageTypes\":true}")).json();
            assertEquals("not json", r.getAsJsonArray("messages").get(1).getAsString());
            // id 1 gives int and price 2.5 gives double.
            assertEquals("[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"price\",\"type\":\"double\"},{\"name\":\"message\",\"type\":\"string\"}]",
                    r.getAsJsonObject("schemaDetected").getAsJsonArray("columns").toString());
        }
        // The cluster is closed here but the endpoint still points at kafka-live, so sampling
        // answers 500 naming the connection; the 1 s timeout keeps the wait short.
        BackendHarness.Response r = call("POST", sample, adminKey(), "{\"timeout\":1}");
        assertEquals(500, r.status());
        assertTrue(r.body().contains("Could not reach the Kafka brokers of connection kafka-live"), r.body());
    }

    @Test
    void rules() throws Exception {
        // One body carrying every field any route might read, so each failure comes from the path
        // or the caller's rights rather than a missing field.
        String body = "{\"id\":\"r\",\"type\":\"httpsse\",\"params\":{},\"columns\":[],\"creationSettings\":{\"connectionId\":\"kafka-managed\"}}";
        for (String c : new String[] {"GET nope", "PUT nope", "DELETE nope", "GET nope/schema", "PUT nope/schema", "POST nope/actions/testAndDetectSettings/httpsse"}) {
            // Each entry is "METHOD path"; "nope" does not exist, so every route answers 404, and
            // the entry is the failure message.
            assertEquals(404, call(c.split(" ")[0], S + c.split(" ")[1], adminKey(), body).status(), c);
        }
        // a body naming another endpoint than the URL's
        assertEquals(400, call("PUT", S + "clicks", adminKey(), body).status());
        // The reader reads, and may not create, change, delete or sample
        for (String c : new String[] {"POST ", "POST managed", "PUT clicks", "PUT clicks/schema", "DELETE clicks", "POST clicks/actions/testAndDetectSettings/httpsse"}) {
            // The split limit of -1 keeps the trailing empty token, so "POST " gives path "" and
            // hits S itself, the create route; a plain split would drop it and index 1 would
            // throw.
            assertEquals(403, call(c.split(" ")[0], S + c.split(" ", -1)[1], readerKey, body).status(), c);
        }
    }
}
