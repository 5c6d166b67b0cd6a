/*
 * Manages the streaming endpoints of a project and reads their messages. The create and save
 * methods check the id, write through the DAO and drop the project's cached flow graph; deletion
 * also takes the endpoint out of the project's exposed objects. collectSample picks a Kafka or
 * HTTP SSE reader by the endpoint type, parses what it reads as JSON where it can and hands the
 * messages to detectSchema. consume_NT streams SSE events to a listener until the stream ends or
 * the caller disconnects it. Both readers take their settings from the endpoint's params through
 * param.
 */
package com.daltetra.dip.streaming.endpoints;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.connections.StreamingConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionOptions;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Creates, saves and deletes streaming endpoints in the thread's write transaction, and samples their
 * messages (Kafka topics, HTTP Server-Sent Events) to detect their schema. No permission check.
 */
@Service
public class StreamingEndpointService {
    static DKULogger logger = DKULogger.getLogger("dku.streaming.endpoints");

    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private ProjectsService projectsService;

    /** How to make a managed endpoint: on a streaming connection, where its topic is named after it. */
    public static class StreamingEndpointCreationSettings {
        /**
         * The name of the connection; create_T uses it to pick both the connection and the
         * endpoint type.
         */
        public String connectionId;
    }

    /** The messages read from an endpoint, as JSON when they parse as JSON, and the schema they show. */
    public static class StreamingEndpointSample {
        public List<JsonElement> messages = new ArrayList<>();
        /**
         * Built by detectSchema from the parsed messages.
         */
        public Schema schemaDetected;
        /** Whether fewer messages than the limit came in the time given. */
        public boolean timedOut;
    }

    /** Receives the messages of an endpoint as they come. */
    public interface MessageListener {
        /** The message, its id in the stream (null if none), and whether more are already waiting. */
        void onMessage(String id, String message, boolean morePending) throws Exception;
    }

    /** Fails if an endpoint of that id exists in the project. */
    public void create_T(AuthCtx authCtx, String projectKey, StreamingEndpoint se) {
        if (se.id.contains("/") || se.id.contains("..")) throw ErrorContext.iaef("Invalid streaming endpoint id '%s'", se.id);
        if (streamingEndpointsDAO.exists(projectKey, se.id)) {
            throw ErrorContext.iaef("Streaming endpoint %s already exists in project %s", se.id, projectKey);
        }
        // Called only for its check that the project exists, so nothing is saved for an unknown
        // project.
        projectsService.getMandatoryUnsafe(projectKey);
        se.projectKey = projectKey;
        streamingEndpointsDAO.save(se);
        // Dropped after the save, so the project's next flow graph includes the new endpoint.
        flowGraphService.invalidateCache(projectKey);
        logger.info("Streaming endpoint " + se.getFullId() + " (" + se.type + ") created by " + authCtx);
    }

    /** Makes an endpoint on the streaming connection, reading the topic {@code <projectKey>_<id>}. */
    public void create_T(AuthCtx authCtx, String projectKey, String id, StreamingEndpointCreationSettings settings) throws Exception {
        DSSConnection c = connectionsDAO.getMandatoryConnection(authCtx, settings.connectionId);
        StreamingEndpoint se = new StreamingEndpoint();
        se.id = id;
        // The connection must be a StreamingConnection, and the endpoint takes its type from it.
        se.type = ((StreamingConnection) c).getStreamingEndpointType();
        se.params = new JsonObject();
        se.params.addProperty("connection", c.name);
        // For project P and id orders, the topic is P_orders.
        se.params.addProperty("topic", projectKey + "_" + id);
        se.params.addProperty("managed", true);
        create_T(authCtx, projectKey, se);
    }

    /** Writes the endpoint in the project; unless it is new, an endpoint of its id must exist. */
    public void save(RWTransaction t, String projectKey, StreamingEndpoint se, boolean isNew) {
        if (StringUtils.isBlank(se.id)) throw ErrorContext.iae("Streaming endpoint id is missing");
        if (se.id.contains("/") || se.id.contains("..")) throw ErrorContext.iaef("Invalid streaming endpoint id '%s'", se.id);
        // For an update the endpoint must already exist; with isNew set there is no duplicate
        // check, so an existing endpoint of that id is overwritten.
        if (!isNew) streamingEndpointsDAO.getMandatoryUnsafe(projectKey, se.id);
        se.projectKey = projectKey;
        streamingEndpointsDAO.save(se);
        flowGraphService.invalidateCache(projectKey);
    }

    /**
     * Deletes the endpoint and takes it out of what its project shares. The options are not used: the
     * messages of the stream stay where they are.
     */
    public void performDeletion(AuthCtx authCtx, String projectKey, String id, DeletionOptions options) {
        // Fails before anything changes when the endpoint does not exist.
        streamingEndpointsDAO.getMandatory(projectKey, id);
        SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
        // The project is saved only when removeIf actually dropped an exposed entry for this
        // endpoint.
        if (project.exposedObjects.objects.removeIf(eo -> eo.type == ITaggingService.TaggableType.STREAMING_ENDPOINT && id.equals(eo.localName))) {
            projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY);
        }
        // The endpoint is deleted only after the project no longer exposes it.
        streamingEndpointsDAO.delete(projectKey, id);
        logger.info("Streaming endpoint " + projectKey + "." + id + " deleted by " + authCtx);
    }

    /** Reads up to limit messages of the endpoint, for at most timeoutMs, and detects their schema. */
    public StreamingEndpointSample collectSample(AuthCtx authCtx, StreamingEndpoint se, int limit, int timeoutMs, boolean inferStorageTypes) throws Exception {
        if (limit <= 0 || timeoutMs <= 0) throw ErrorContext.iae("The limit and the timeout must be positive");
        StreamingEndpointSample sample = new StreamingEndpointSample();
        // Any type other than "kafka" is read as HTTP SSE.
        List<String> raw = "kafka".equals(se.type) ? sampleKafka(authCtx, se, limit, timeoutMs, sample) : sampleHttpSSE(se, limit, timeoutMs, sample);
        for (String m : raw) {
            try {
                // Each message is parsed separately; one that fails to parse is kept as a JSON
                // string, so one bad message never fails the sample.
                sample.messages.add(JsonParser.parseString(m));
            } catch (JsonParseException e) {
                sample.messages.add(new JsonPrimitive(m));
            }
        }
        sample.schemaDetected = detectSchema(sample.messages, inferStorageTypes);
        logger.info("Sampled " + raw.size() + " messages of streaming endpoint " + se.getFullId());
        return sample;
    }

    private List<String> sampleKafka(AuthCtx authCtx, StreamingEndpoint se, int limit, int timeoutMs, StreamingEndpointSample sample) throws Exception {
        String connection = param(se, "connection");
        String topic = param(se, "topic");
        DSSConnection c = connectionsDAO.getMandatoryConnection(authCtx, connection);
        if (!(c instanceof KafkaConnection kc)) throw ErrorContext.iaef("Connection %s is not a Kafka connection", connection);
        Properties props = kc.getClientProperties();
        // With auto-commit off, sampling leaves the committed offsets of the consumer's group
        // unchanged.
        props.setProperty("enable.auto.commit", "false");
        props.setProperty("default.api.timeout.ms", String.valueOf(timeoutMs));
        // One deadline covers both the metadata request and all the polls.
        long deadline = System.currentTimeMillis() + timeoutMs;
        List<String> ret = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            List<PartitionInfo> partitions;
            try {
                partitions = consumer.partitionsFor(topic, Duration.ofMillis(timeoutMs));
            } catch (TimeoutException e) {
                // A Kafka timeout while fetching the topic's partitions becomes an IOException
                // that names the brokers.
                throw new IOException("Could not reach the Kafka brokers of connection " + connection + " (" + kc.params.bootstrapServers + ") within " + timeoutMs + " ms", e);
            }
            if (partitions == null || partitions.isEmpty()) throw new NotFoundException("Kafka topic does not exist: " + topic);
            List<TopicPartition> tps = partitions.stream().map(p -> new TopicPartition(p.topic(), p.partition())).collect(Collectors.toList());
            // Assigning partitions directly, rather than subscribing, and seeking to the beginning
            // reads the oldest messages of every partition.
            consumer.assign(tps);
            consumer.seekToBeginning(tps);
            while (ret.size() < limit) {
                // Each poll waits at most 500 ms so the deadline is checked often: with 1200 ms
                // left the poll waits 500.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    sample.timedOut = true;
                    break;
                }
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(Math.min(left, 500)))) {
                    // Records past the limit in the last batch are dropped, and records with a
                    // null value never count.
                    if (ret.size() < limit && r.value() != null) ret.add(r.value());
                }
            }
        }
        return ret;
    }

    /** Reads events of the URL's {@code text/event-stream}: the data lines of each event, joined by new lines. */
    private List<String> sampleHttpSSE(StreamingEndpoint se, int limit, int timeoutMs, StreamingEndpointSample sample) throws IOException {
        String url = param(se, "url");
        // Only http and https URLs are accepted; the scheme check is case-sensitive.
        if (!url.startsWith("http://") && !url.startsWith("https://")) throw ErrorContext.iaef("Not an HTTP URL: %s", url);
        long deadline = System.currentTimeMillis() + timeoutMs;
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setRequestProperty("Accept", "text/event-stream");
        // The timeout bounds both the connect and each blocking read, since the deadline is
        // checked only between lines.
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        List<String> ret = new ArrayList<>();
        try {
            // Any status other than 200 fails the sample.
            if (conn.getResponseCode() != 200) throw new IOException("The SSE server answered HTTP " + conn.getResponseCode() + " at " + url);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder data = null;
                String line;
                // Stops at the limit, at the deadline or at the end of the stream.
                while (ret.size() < limit && System.currentTimeMillis() < deadline && (line = in.readLine()) != null) {
                    // A blank line ends an event; an event with no data line yields nothing, and
                    // an unfinished event at the end of the stream is dropped.
                    if (line.isEmpty()) {
                        if (data != null) ret.add(data.toString());
                        data = null;
                    } else if (line.equals("data") || line.startsWith("data:")) {
                        // "data: x" gives x, "data:x" gives x and a bare "data" gives an empty
                        // string; only one space after the colon is removed. Other fields such as
                        // id or event are ignored.
                        String v = line.length() <= 5 ? "" : line.substring(line.charAt(5) == ' ' ? 6 : 5);
                        // Several data lines of one event are joined by new lines.
                        data = data == null ? new StringBuilder(v) : data.append('\n').append(v);
                    }
                }
            } catch (SocketTimeoutException e) {
                logger.info("No more events from " + url + " within " + timeoutMs + " ms");
            }
        } finally {
            conn.disconnect();
        }
        // Set whenever fewer events than the limit came, including when the server closed the
        // stream early.
        sample.timedOut = ret.size() < limit;
        return ret;
    }

    /**
     * Reads the messages of an HTTP SSE endpoint as they come, from the event after lastEventId (sent as
     * {@code Last-Event-ID}), until the stream ends or the closeable given to onOpen is closed (from another thread).
     */
    public void consume_NT(StreamingEndpoint se, String lastEventId, Consumer<Closeable> onOpen, MessageListener listener) throws Exception {
        // Only "httpsse" endpoints are accepted here; Kafka endpoints can only be sampled.
        if (!"httpsse".equals(se.type)) throw ErrorContext.iaef("Streaming endpoints of type %s cannot be read continuously here", se.type);
        String url = param(se, "url");
        if (!url.startsWith("http://") && !url.startsWith("https://")) throw ErrorContext.iaef("Not an HTTP URL: %s", url);
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setRequestProperty("Accept", "text/event-stream");
        // Lets the server resume after the last event the caller saw.
        if (lastEventId != null) conn.setRequestProperty("Last-Event-ID", lastEventId);
        // The disconnect handle reaches the caller before the request is sent, so another thread
        // can abort a connect or read that is blocking. No timeouts are set, so this handle or the
        // end of the stream is what stops the reading.
        onOpen.accept(conn::disconnect);
        // An interrupt between these steps returns without reading.
        if (Thread.currentThread().isInterrupted()) return;
        try {
            if (conn.getResponseCode() != 200) throw new IOException("The SSE server answered HTTP " + conn.getResponseCode() + " at " + url);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder data = null;
                String id = null;
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isEmpty()) {
                        // morePending is true when the reader already has buffered characters,
                        // which can be part of a later event. An exception from the listener ends
                        // the reading, and the finally block still disconnects.
                        if (data != null) listener.onMessage(id, data.toString(), in.ready());
                        data = null;
                    } else if (line.equals("data") || line.startsWith("data:")) {
                        String v = line.length() <= 5 ? "" : line.substring(line.charAt(5) == ' ' ? 6 : 5);
                        data = data == null ? new StringBuilder(v) : data.append('\n').append(v);
                    } else if (line.startsWith("id:")) {
                        // "id: 42" gives 42. The id stays for later events until another id line
                        // replaces it.
                        id = line.substring(3).trim();
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /** One column per field of the JSON objects, in order of first sight; other messages make a column "message". */
    public static Schema detectSchema(List<JsonElement> messages, boolean inferStorageTypes) {
        // The LinkedHashMap keeps the columns in order of first sight.
        Map<String, List<String>> values = new LinkedHashMap<>();
        for (JsonElement m : messages) {
            if (m.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : m.getAsJsonObject().entrySet()) {
                    List<String> vs = values.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
                    JsonElement v = e.getValue();
                    // Primitives become their string form, nested objects and arrays their JSON
                    // text, and nulls add no value but still create the column. For example,
                    // {"a":1,"b":null} and {"a":2,"c":[1]} give columns a, b and c, where b has no
                    // values.
                    if (v.isJsonPrimitive()) vs.add(v.getAsString());
                    else if (!v.isJsonNull()) vs.add(v.toString());
                }
            } else {
                // Non-object messages, such as strings, numbers or arrays, all share one column
                // named "message", placed where the first such message was seen.
                values.computeIfAbsent("message", k -> new ArrayList<>()).add(m.isJsonPrimitive() ? m.getAsString() : m.toString());
            }
        }
        Schema s = new Schema();
        s.columns = new ArrayList<>();
        // Without inference every column is STRING; with it, the column type is inferred from the
        // column's collected values.
        values.forEach((name, vs) -> s.columns.add(new SchemaColumn(name, inferStorageTypes ? FSLikeDatasetTestHandler.infer(vs) : SchemaColumn.Type.STRING)));
        return s;
    }

    private static String param(StreamingEndpoint se, String name) {
        JsonObject p = se.params;
        // A missing parameter, a non-primitive one and a blank one are all rejected with the same
        // message.
        if (p == null || !p.has(name) || !p.get(name).isJsonPrimitive() || p.get(name).getAsString().isBlank()) {
            throw ErrorContext.iaef("Streaming endpoint %s has no '%s' parameter", se.getFullId(), name);
        }
        return p.get(name).getAsString();
    }
}
