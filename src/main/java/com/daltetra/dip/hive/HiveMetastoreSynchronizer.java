/*
 * Turns a dataset's schema, partitioning and storage folder into a JSON table definition and PUTs
 * it to the metastore path /databases/<db>/tables/<table>, then can PUT the partition list to that
 * table's /partitions path. Every request goes through send. check turns any non-2xx answer into
 * an error that names the table and carries up to 500 characters of the body. Each
 * synchronizeOneDataset call builds a dataset handler and keeps it in opened until close, so
 * callers should hold the synchronizer in try-with-resources. getTable reads a table back and
 * returns null on 404.
 */
package com.daltetra.dip.hive;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Writes datasets' definitions (columns, partition keys, location, partitions) into the Hive metastore,
 * reached over HTTP at the address of the general settings' {@code hiveMetastoreUrl}. A dataset's table is
 * its params' {@code metastoreDatabase} (default {@code default}) and {@code metastoreTable} (default
 * {@code <projectkey>_<name>}). Closing it closes the dataset handlers it opened.
 */
public class HiveMetastoreSynchronizer implements Closeable {
    static DKULogger logger = DKULogger.getLogger("dku.hive.sync");

    /** Why a dataset is synchronized; kept in the table's parameters. */
    public enum SynchronizeOneDatasetPartitionReason {
        OTHER, BUILD, SCHEMA_CHANGE
    }

    private final AuthCtx authCtx;
    private final String baseUrl;
    /**
     * One client per synchronizer. A connection attempt fails after 10 seconds, while each request
     * gets its own one-minute limit in send.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Handlers built by synchronizeOneDataset, owned here until close.
     */
    private final List<DatasetHandler> opened = new ArrayList<>();

    HiveMetastoreSynchronizer(AuthCtx authCtx, String baseUrl) {
        this.authCtx = authCtx;
        this.baseUrl = StringUtils.removeEnd(baseUrl, "/");
    }

    public static String databaseOf(Dataset dataset) {
        return param(dataset, "metastoreDatabase", "default");
    }

    public static String tableOf(Dataset dataset) {
        // The default is lowercased and every character outside a-z, 0-9 and underscore becomes an
        // underscore: project "Sales" and dataset "Orders-2" give "Sales_Orders-2", then
        // "sales_orders-2", then "sales_orders_2". A value set in params is used as given.
        return param(dataset, "metastoreTable", (dataset.projectKey + "_" + dataset.name).toLowerCase().replaceAll("[^a-z0-9_]", "_"));
    }

    private static String param(Dataset dataset, String name, String dflt) {
        // A missing or blank parameter falls back to the default, so "  " for metastoreDatabase
        // still means "default".
        return dataset.params.has(name) && !dataset.params.get(name).getAsString().isBlank() ? dataset.params.get(name).getAsString() : dflt;
    }

    static String hiveType(SchemaColumn.Type type) {
        // The Hive type is the enum name lowercased (BIGINT gives "bigint"), and a column with no
        // type is sent as "string".
        return type == null ? "string" : type.name().toLowerCase();
    }

    /**
     * Creates or replaces the dataset's table (unless {@code partitionsOnly}; dropped first with
     * {@code dropAndRecreate}), then, with {@code withPartitions}, sets its partitions: the given ones, or
     * (null) those that hold data.
     */
    public InfoMessage.InfoMessages synchronizeOneDataset(Dataset dataset, boolean partitionsOnly, boolean dropAndRecreate,
            SynchronizeOneDatasetPartitionReason reason, List<Partition> partitions, boolean withPartitions) throws IOException, InterruptedException, com.daltetra.dip.exceptions.DKUSecurityException {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        String db = databaseOf(dataset);
        String table = tableOf(dataset);
        PartitioningScheme scheme = dataset.getPartitioningSchema();
        DatasetHandler handler = DatasetHandlerFactory.build(authCtx, dataset);
        // The handler is registered before any request, so close() releases it even when a later
        // request throws.
        opened.add(handler);
        if (!partitionsOnly) {
            // A drop is reported only on a 200 answer. Any other status, such as no table
            // existing, is ignored, and the PUT below still creates or replaces the table.
            if (dropAndRecreate && send("DELETE", tablePath(db, table), null).statusCode() == 200) {
                ret.addMessage(InfoMessage.of(InfoMessage.Severity.INFO, null, "Table dropped", "Dropped Hive table " + db + "." + table));
            }
            JsonObject def = new JsonObject();
            JsonArray cols = new JsonArray();
            List<String> dims = new ArrayList<>();
            // Dimension names are taken in scheme order and become the partition keys in that same
            // order.
            if (scheme != null) scheme.dimensions.forEach(d -> dims.add(d.name));
            for (SchemaColumn c : dataset.getSchema().getColumns()) {
                // A column named like a dimension stays out of the data columns: with columns day
                // and amount and dimension day, columns holds only amount and partitionKeys holds
                // day.
                if (dims.contains(c.name)) continue;
                cols.add(column(c.name, hiveType(c.type)));
            }
            JsonArray keys = new JsonArray();
            // Partition keys are always typed string, whatever type the schema gives that column.
            dims.forEach(d -> keys.add(column(d, "string")));
            def.add("columns", cols);
            def.add("partitionKeys", keys);
            // Only filesystem-backed handlers give a location; other tables are defined without
            // one.
            if (handler instanceof AbstractFSDatasetHandler fs) def.addProperty("location", fs.getFolder().toURI().toString());
            JsonObject parameters = new JsonObject();
            parameters.addProperty("dipDataset", dataset.getFullName());
            // reason must not be null, because its name is stored here and it is also logged
            // below.
            parameters.addProperty("syncReason", reason.name());
            def.add("parameters", parameters);
            HttpResponse<String> r = check(send("PUT", tablePath(db, table), JSON.json(def)), db, table);
            // A 201 is taken as a new table, and any other 2xx answer as an update of an existing
            // one.
            ret.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, r.statusCode() == 201 ? "Table created" : "Table updated",
                    "Hive table " + db + "." + table + " has " + cols.size() + " column(s) and " + keys.size() + " partition key(s)"));
        }
        // This step runs even when partitionsOnly skipped the table definition, but only for
        // partitioned datasets. With withPartitions false or no partitioning, nothing is sent for
        // partitions.
        if (withPartitions && scheme != null && scheme.isPartitioned()) {
            // A null list means every partition the handler lists. An empty list is sent as is and
            // leaves the table with no partitions.
            List<Partition> ps = partitions != null ? partitions : handler.listPartitions();
            JsonObject body = new JsonObject();
            JsonArray arr = new JsonArray();
            for (Partition p : ps) {
                JsonObject o = new JsonObject();
                JsonArray values = new JsonArray();
                // Each partition is sent as its dimension values alone, in the order values()
                // gives them, which has to match the order of the partition keys.
                p.values().forEach(values::add);
                o.add("values", values);
                arr.add(o);
            }
            body.add("partitions", arr);
            check(send("PUT", tablePath(db, table) + "/partitions", JSON.json(body)), db, table);
            ret.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Partitions synchronized", ps.size() + " partition(s) in Hive table " + db + "." + table));
        }
        logger.info("Synchronized " + dataset.getFullName() + " to Hive table " + db + "." + table + " (" + reason + ")");
        return ret;
    }

    /** The table as the metastore has it, or null if it has none. */
    public JsonObject getTable(String db, String table) throws IOException, InterruptedException {
        HttpResponse<String> r = send("GET", tablePath(db, table), null);
        // 404 means no such table; any other non-2xx answer throws through check.
        if (r.statusCode() == 404) return null;
        return JSON.parse(check(r, db, table).body(), JsonObject.class);
    }

    private static JsonObject column(String name, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("type", type);
        return o;
    }

    private String tablePath(String db, String table) {
        // Names are URL-encoded, so a slash or other reserved character in a name stays inside its
        // own path segment.
        return "/databases/" + URLEncoder.encode(db, StandardCharsets.UTF_8) + "/tables/" + URLEncoder.encode(table, StandardCharsets.UTF_8);
    }

    private HttpResponse<String> send(String method, String path, String body) throws IOException, InterruptedException {
        // The JSON content type goes on every request, and calls without a body (GET, DELETE) send
        // an empty one.
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofMinutes(1)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return client.send(req, HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> check(HttpResponse<String> r, String db, String table) {
        // Integer division keeps only the status class: 204 gives 2 and passes, 404 gives 4 and
        // throws.
        if (r.statusCode() / 100 != 2) {
            throw ErrorContext.iaef("Hive metastore refused table %s.%s: HTTP %d %s", db, table, r.statusCode(), StringUtils.abbreviate(r.body(), 500));
        }
        return r;
    }

    @Override
    public void close() throws IOException {
        // Clearing the list after closing makes a second close() do nothing.
        for (DatasetHandler h : opened) h.close();
        opened.clear();
    }
}
