/*
 * Drives the public recipes API of project RECIPES: creation from a prototype, with or without an
 * output dataset, then reading, updates under each type's rules, metadata, status, schema-update
 * proposals and deletion. start builds the shared fixtures once: a Filesystem connection rooted in
 * a fresh temp directory, a PostgreSQL connection, the project, and an orders dataset with a
 * two-column schema that the sync recipes read. All tests create in the same project, so each uses
 * its own recipe and output names. ok asserts 200 and returns the response. fails asserts a status
 * and a substring of the body.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIRecipesControllerTest {
    static final String R = "/publicapi/projects/RECIPES/recipes/";
    /**
     * Two columns, id int and name string; the schema-update proposals for sync recipes on orders
     * expect exactly these two columns.
     */
    static final String SCHEMA = "{\"columns\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"}]}";

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        String root = Files.createTempDirectory("rc-files").toString();
        // rc-files is the output connection for most created recipes; its root is a new temp
        // directory, so paths like /orders start empty.
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"rc-files\",\"type\":\"Filesystem\",\"params\":{\"root\":\"" + root + "\"}}"));
        // Used only by the SQL query recipe test, which also reaches the same database directly
        // through BackendHarness.pg.
        BackendHarness.createPostgreSQLConnection("rc-pg");
        SerializedProject p = new SerializedProject();
        p.projectKey = "RECIPES";
        p.name = "RECIPES";
        BackendHarness.createProject(p);
        // orders is the input most recipes reference.
        ok(call("POST", "/publicapi/projects/RECIPES/datasets/", adminKey(), "{\"projectKey\":\"RECIPES\",\"name\":\"orders\",\"type\":\"Filesystem\",\"params\":"
                + "{\"connection\":\"rc-files\",\"path\":\"/orders\"},\"schema\":" + SCHEMA + "}"));
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    static void fails(int status, String message, BackendHarness.Response r) {
        assertEquals(status, r.status(), r.body());
        assertTrue(r.body().contains(message), r.body());
    }

    /**
     * A null name leaves the name field out so the server picks one; inputs is raw item JSON
     * inserted as-is, "" giving an empty list. For example, prototype(null, "sync",
     * "{\"ref\":\"orders\"}", "orders_copy") gets the name compute_orders_copy.
     */
    static String prototype(String name, String type, String inputs, String output) {
        return "{\"projectKey\":\"RECIPES\"," + (name == null ? "" : "\"name\":\"" + name + "\",") + "\"type\":\"" + type + "\","
                + "\"inputs\":{\"main\":{\"items\":[" + inputs + "]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"" + output + "\"}]}}}";
    }

    @Test
    void statusFindsTheStreamingEndpointAContinuousSyncReads() throws Exception {
        // The streaming endpoint events is only declared here; the test needs it to exist as a
        // recipe input.
        ok(call("POST", "/publicapi/projects/RECIPES/streamingendpoints/", adminKey(), "{\"id\":\"events\",\"type\":\"httpsse\",\"params\":{\"url\":\"http://localhost:1/events\"}}"));
        ok(call("POST", R, adminKey(), "{\"recipePrototype\":" + prototype("events_sync", "csync", "{\"ref\":\"events\"}", "events_copy")
                + ",\"creationSettings\":{\"outputDatasetSettings\":{\"connectionId\":\"rc-files\"}}}"));
        String status = ok(call("GET", R + "events_sync/status", adminKey(), null)).body();
        // An empty message list shows the csync input ref resolved to the streaming endpoint
        // rather than being reported as a missing dataset.
        assertTrue(status.contains("\"allMessagesForFrontend\":{\"messages\":[]"), status);
    }

    @Test
    void placesANewRecipeWithItsOutputInTheZoneGiven() throws Exception {
        String zone = ok(call("POST", "/publicapi/projects/RECIPES/flow/zones", adminKey(), "{\"name\":\"Copies\",\"color\":\"#2ab1ac\"}"))
                .json().get("id").getAsString();
        // creationSettings.zone sets the zone by the id the zone creation returned.
        String created = ok(call("POST", R, adminKey(), "{\"recipePrototype\":" + prototype("in_zone", "sync", "{\"ref\":\"orders\"}", "orders_zoned")
                + ",\"creationSettings\":{\"zone\":\"" + zone + "\",\"outputDatasetSettings\":{\"connectionId\":\"rc-files\"}}}")).json().get("name").getAsString();
        String items = ok(call("GET", "/publicapi/projects/RECIPES/flow/zones/" + zone + "/items", adminKey(), null)).body();
        // The recipe and its new output are in the zone, but the existing input orders is not
        // moved there.
        assertTrue(items.contains("\"" + created + "\"") && items.contains("\"orders_zoned\"") && !items.contains("\"orders\""), items);
    }

    @Test
    void createsASyncRecipeWithItsOutputThenUpdatesTheOutputSchemaAndDeletesIt() throws Exception {
        String created = ok(call("POST", R, adminKey(), "{\"recipePrototype\":" + prototype(null, "sync", "{\"ref\":\"orders\"}", "orders_copy")
                + ",\"creationSettings\":{\"outputDatasetSettings\":{\"connectionId\":\"rc-files\"}}}")).json().get("name").getAsString();
        // With no name given, the server names the recipe compute_ followed by the output name.
        assertEquals("compute_orders_copy", created);
        ok(call("GET", "/publicapi/projects/RECIPES/datasets/orders_copy", adminKey(), null));
        assertTrue(ok(call("GET", R, adminKey(), null)).body().contains("compute_orders_copy"));
        JsonObject got = ok(call("GET", R + created, adminKey(), null)).json();
        assertEquals("sync", got.getAsJsonObject("recipe").get("type").getAsString());
        // A sync recipe has no payload, which comes back as an empty string rather than null.
        assertEquals("", got.get("payload").getAsString());

        // The new output has no column yet: its status warns and the check proposes the input's schema.
        assertTrue(ok(call("GET", R + created + "/status", adminKey(), null)).json().getAsJsonObject("allMessagesForFrontend").get("warning").getAsBoolean());
        // The first computable is the one output; its proposal carries the two columns of orders.
        JsonObject change = ok(call("GET", R + created + "/schema-update", adminKey(), null)).json().getAsJsonArray("computables").get(0).getAsJsonObject();
        assertTrue(change.get("isDifferent").getAsBoolean());
        assertEquals(2, change.getAsJsonObject("newSchema").getAsJsonArray("columns").size());
        // The proposal is posted back unchanged, and that applies it to the output dataset.
        ok(call("POST", R + created + "/actions/updateOutputSchema", adminKey(), change.toString()));
        JsonObject after = ok(call("GET", R + created + "/schema-update", adminKey(), null)).json();
        assertEquals(false, after.getAsJsonArray("computables").get(0).getAsJsonObject().get("isDifferent").getAsBoolean());
        assertEquals(2, ok(call("GET", "/publicapi/projects/RECIPES/datasets/orders_copy", adminKey(), null)).json()
                .getAsJsonObject("schema").getAsJsonArray("columns").size());

        ok(call("DELETE", R + created, adminKey(), null));
        // Reading a deleted recipe still answers 200, but without a recipe field; only a second
        // delete gives 404.
        assertTrue(ok(call("GET", R + created, adminKey(), null)).json().get("recipe") == null);
        fails(404, "does not exist", call("DELETE", R + created, adminKey(), null));
    }

    @Test
    void createsRawRecipesUnderFreeNamesAndUpdatesThemWithinTheirTypesRules() throws Exception {
        // rawCreation with rawPayload creates only the recipe, so the output nowhere is never
        // created, which the status check at the end relies on.
        String body = "{\"recipePrototype\":" + prototype("grp", "grouping", "{\"ref\":\"orders\"}", "nowhere")
                + ",\"creationSettings\":{\"rawCreation\":true,\"rawPayload\":\"{}\"}}";
        assertEquals("grp", ok(call("POST", R, adminKey(), body)).json().get("name").getAsString());
        // Posting the same body again gets the next free name, grp_1, instead of failing.
        assertEquals("grp_1", ok(call("POST", R, adminKey(), body)).json().get("name").getAsString());

        JsonObject rp = ok(call("GET", R + "grp", adminKey(), null)).json();
        // A grouping recipe takes one main input, so adding a second item is refused.
        rp.getAsJsonObject("recipe").getAsJsonObject("inputs").getAsJsonObject("main").getAsJsonArray("items").add(JsonParser.parseString("{\"ref\":\"other\"}"));
        fails(400, "Cannot set multiple inputs", call("PUT", R + "grp", adminKey(), rp.toString()));
        // The body still names grp, so sending it to grp_1 would be a rename.
        fails(400, "renaming forbidden", call("PUT", R + "grp_1", adminKey(), rp.toString()));
        // Removing index 1 drops the added item and leaves the original orders input.
        rp.getAsJsonObject("recipe").getAsJsonObject("inputs").getAsJsonObject("main").getAsJsonArray("items").remove(1);
        rp.addProperty("payload", "not json");
        // A grouping payload must parse as JSON.
        fails(400, "unparseable payload", call("PUT", R + "grp", adminKey(), rp.toString()));
        rp.addProperty("payload", "{\"keys\":[\"city\"]}");
        ok(call("PUT", R + "grp", adminKey(), rp.toString()));
        // The payload is stored and returned as the same string.
        assertEquals("{\"keys\":[\"city\"]}", ok(call("GET", R + "grp", adminKey(), null)).json().get("payload").getAsString());

        ok(call("PUT", R + "grp/metadata", adminKey(), "{\"description\":\"By city\",\"tags\":[\"sales\"],\"checklists\":{},\"custom\":{\"kv\":{}}}"));
        JsonObject meta = ok(call("GET", R + "grp/metadata", adminKey(), null)).json();
        assertEquals("By city", meta.get("description").getAsString());
        assertEquals("sales", meta.getAsJsonArray("tags").get(0).getAsString());
        // The output does not exist: the status says so.
        assertTrue(ok(call("GET", R + "grp/status", adminKey(), null)).body().contains("ERR_RECIPE_OUTPUT_NOT_FOUND"));
    }

    @Test
    void refusesUnknownTypesTakenNamesAndMissingInputsOrConnections() throws Exception {
        // The type is checked before the input and output.
        fails(400, "Unknown recipe type", call("POST", R, adminKey(), "{\"recipePrototype\":" + prototype("x", "nosuch", "{\"ref\":\"orders\"}", "o1") + "}"));
        String sync = "{\"recipePrototype\":" + prototype("taken", "sync", "{\"ref\":\"orders\"}", "taken_out")
                + ",\"creationSettings\":{\"outputDatasetSettings\":{\"connectionId\":\"rc-files\"}}}";
        ok(call("POST", R, adminKey(), sync));
        fails(400, "already exists", call("POST", R, adminKey(), sync));
        // The message names the missing input ref.
        fails(400, "Input missing not found", call("POST", R, adminKey(), "{\"recipePrototype\":" + prototype("x", "sync", "{\"ref\":\"missing\"}", "o2") + "}"));
        fails(400, "Connection nosuch not found", call("POST", R, adminKey(), "{\"recipePrototype\":" + prototype("x", "sync", "{\"ref\":\"orders\"}", "o3")
                + ",\"creationSettings\":{\"outputDatasetSettings\":{\"connectionId\":\"nosuch\"}}}"));
        // A type change on an existing recipe is refused even though the name and output match.
        fails(400, "Cannot change type", call("PUT", R + "taken", adminKey(), "{\"recipe\":" + prototype("taken", "sort", "", "taken_out") + ",\"payload\":\"{}\"}"));
    }

    @Test
    void givesASQLQueryRecipeTheColumnsOfItsQueryAndRecreatesItsTable() throws Exception {
        // Direct JDBC access to the test database, closed at the end of the test.
        try (Connection c = BackendHarness.pg();
             Statement st = c.createStatement()) {
            // The output table is named from the project key and dataset name, and needs quotes
            // because PostgreSQL folds unquoted identifiers to lowercase.
            st.execute("DROP TABLE IF EXISTS rc_src, \"RECIPES_by_city\"");
            st.execute("CREATE TABLE rc_src (city TEXT, amount INT)");
            // src starts with no columns, so the output's schema can only come from the query.
            ok(call("POST", "/publicapi/projects/RECIPES/datasets/", adminKey(), "{\"projectKey\":\"RECIPES\",\"name\":\"src\",\"type\":\"PostgreSQL\",\"params\":{\"connection\":\"rc-pg\",\"table\":\"rc_src\"},\"schema\":{\"columns\":[]}}"));
            String body = "{\"recipePrototype\":" + prototype("q", "sql_query", "{\"ref\":\"src\"}", "by_city")
                    + ",\"creationSettings\":{\"outputDatasetSettings\":{\"connectionId\":\"rc-pg\"}}}";
            ok(call("POST", R, adminKey(), body));
            JsonObject rp = ok(call("GET", R + "q", adminKey(), null)).json();
            // The trailing semicolon is part of the payload; schema inference still works with it.
            rp.addProperty("payload", "SELECT city, SUM(amount) AS total FROM rc_src GROUP BY city;");
            ok(call("PUT", R + "q", adminKey(), rp.toString()));

            JsonObject change = ok(call("GET", R + "q/schema-update", adminKey(), null)).json().getAsJsonArray("computables").get(0).getAsJsonObject();
            // The text column maps to string, and SUM over an int column gives a bigint in
            // PostgreSQL, hence total is a bigint.
            assertEquals("{\"columns\":[{\"name\":\"city\",\"type\":\"string\"},{\"name\":\"total\",\"type\":\"bigint\"}],\"userModified\":false}", change.get("newSchema").toString());
            // A SQL output is a table, so applying the new schema drops and recreates it, which
            // the direct query below confirms by the second column's name.
            assertTrue(change.get("dropAndRecreate").getAsBoolean());
            ok(call("POST", R + "q/actions/updateOutputSchema", adminKey(), change.toString()));
            try (ResultSet rs = st.executeQuery("SELECT * FROM \"RECIPES_by_city\"")) {
                assertEquals("total", rs.getMetaData().getColumnName(2));
            }

            rp.addProperty("payload", "SELECT nosuch FROM rc_src");
            // An invalid query is still saved; only the status reports the error.
            ok(call("PUT", R + "q", adminKey(), rp.toString()));
            assertTrue(ok(call("GET", R + "q/status", adminKey(), null)).json().getAsJsonObject("allMessagesForFrontend").get("error").getAsBoolean());
        }
    }
}
