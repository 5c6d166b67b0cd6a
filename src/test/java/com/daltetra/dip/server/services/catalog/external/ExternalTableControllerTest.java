/*
 * Runs the external table routes and the catalog search against a live PostgreSQL database. Setup
 * registers an open connection, pg-ext, and a connection limited to group finance,
 * pg-ext-restricted. It then creates a plain user, rebuilds a five-row table, waits for the
 * external catalog service to start and indexes pg-ext. The tests find the table by search, read
 * its summary, save metadata that lands both in PostgreSQL comments and in the catalog, preview
 * rows, index the restricted connection, and check the 404 and 403 answers. Search after a save is
 * polled through waitFor instead of being asserted once.
 */
package com.daltetra.dip.server.services.catalog.external;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.server.SpringUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Needs the PostgreSQL server that .ci/run sets up. */
class ExternalTableControllerTest {
    static final String T = "/api/external-table/";
    /**
     * API key of a user whom the tests expect to be refused on the restricted connection but
     * allowed on pg-ext.
     */
    static String userKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        BackendHarness.createPostgreSQLConnection("pg-ext");
        // usableBy ALLOWED together with allowedGroups finance limits this connection to members
        // of that group.
        String restricted = "{\"name\":\"pg-ext-restricted\",\"usableBy\":\"ALLOWED\",\"allowedGroups\":[\"finance\"],\"type\":\"PostgreSQL\",\"params\":"
                + "{\"host\":\"localhost\",\"port\":5432,\"db\":\"dip_test\",\"user\":\"dip_test\",\"password\":\"dip_test\"}}";
        assertEquals(200, call("POST", "/publicapi/admin/connections/", adminKey(), restricted).status());
        userKey = BackendHarness.createUserWithKey("ext-cat-user");
        try (Connection c = BackendHarness.pg(); Statement st = c.createStatement()) {
            // Dropped first, so a rerun starts again from the same five rows.
            st.execute("DROP TABLE IF EXISTS ext_cat_orders");
            st.execute("CREATE TABLE ext_cat_orders (id INT PRIMARY KEY, label TEXT)");
            // generate_series(1, 5) gives ids 1 to 5, labelled order 1 to order 5.
            st.execute("INSERT INTO ext_cat_orders SELECT i, 'order ' || i FROM generate_series(1, 5) i");
        }
        // Indexing is requested only after the catalog service reports itself initialized.
        waitFor(() -> SpringUtils.getBean(ExternalDataCatalogService.class).isInitialized());
        BackendHarness.Response r = call("POST", "/publicapi/catalog/index", adminKey(),
                "{\"connectionNames\":[\"pg-ext\"]}");
        assertEquals(200, r.status(), r.body());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 300 times, 100 ms apart, about 30 seconds in all; the assertion then checks
        // once more, so a late success still passes.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    static String q(String connection, String table) {
        // The document id of a table is connection:catalog:schema:table, the catalog the database's name
        return "?connection=" + connection + "&catalog=" + BackendHarness.env("DIP_TEST_PG_DATABASE", "dip_test") + "&schema=public&table=" + table;
    }

    static List<String> searchIds(String query, String key) throws Exception {
        return searchIds(query, key, "external");
    }

    static List<String> searchIds(String query, String key, String scope) throws Exception {
        // The scope facet is JSON; both the facet and the query are URL-encoded.
        BackendHarness.Response r = call("GET", "/api/catalog/search?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&facets="
                + URLEncoder.encode("{\"scope\":[\"" + scope + "\"]}", StandardCharsets.UTF_8), key, null);
        assertEquals(200, r.status(), r.body());
        List<String> ids = new ArrayList<>();
        // Collects the hit ids in the order the search returns them.
        r.json().getAsJsonObject("hits").getAsJsonArray("hits").forEach(h -> ids.add(h.getAsJsonObject().get("_id").getAsString()));
        return ids;
    }

    static String pgString(String sql) throws Exception {
        // Returns the first column of the first row.
        try (Connection c = BackendHarness.pg(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void findSummarizeDescribeAndPreviewATable() throws Exception {
        List<String> found = searchIds("ext_cat_orders", adminKey());
        assertTrue(found.contains("pg-ext:" + BackendHarness.env("DIP_TEST_PG_DATABASE", "dip_test") + ":public:ext_cat_orders"), found.toString());
        // scope "all" searches the internal and the external catalog together
        assertTrue(searchIds("ext_cat_orders", adminKey(), "all").containsAll(found));

        BackendHarness.Response summary = call("GET", T + "get-summary" + q("pg-ext", "ext_cat_orders"), adminKey(), null);
        assertEquals(200, summary.status(), summary.body());
        JsonObject table = summary.json().getAsJsonObject("table");
        assertEquals("ext_cat_orders", table.getAsJsonObject("key").get("name").getAsString());
        // The table has two columns, id and label.
        assertEquals(2, table.getAsJsonArray("columns").size());

        // One call writes the catalog description and tags, the table remark and the comment on
        // column label.
        String save = T + "save-metadata" + q("pg-ext", "ext_cat_orders")
                + "&dssMetadata=" + URLEncoder.encode("{\"description\":\"Paid orders of the shop\",\"tags\":[\"sales\"]}", StandardCharsets.UTF_8)
                + "&tableRemarks=" + URLEncoder.encode("Paid orders", StandardCharsets.UTF_8)
                + "&updatedColumnData=" + URLEncoder.encode("{\"name\":\"label\",\"comment\":\"What was sold\"}", StandardCharsets.UTF_8);
        BackendHarness.Response saved = call("POST", save, adminKey(), null);
        assertEquals(200, saved.status(), saved.body());
        // The remark becomes the table's PostgreSQL comment; label is column 2 of the table, so
        // col_description with 2 reads its new comment.
        assertEquals("Paid orders", pgString("SELECT obj_description('public.ext_cat_orders'::regclass)"));
        assertEquals("What was sold", pgString("SELECT col_description('public.ext_cat_orders'::regclass, 2)"));
        assertEquals("Paid orders of the shop", call("GET", T + "get-metadata" + q("pg-ext", "ext_cat_orders"), adminKey(), null)
                .json().get("description").getAsString());
        // The description contains shop, so the table turns up for that word once the catalog has
        // been updated; the lambda wraps the checked exception because a BooleanSupplier can't
        // throw one.
        waitFor(() -> {
            try {
                return searchIds("shop", adminKey()).stream().anyMatch(h -> h.startsWith("pg-ext:") && h.endsWith("ext_cat_orders"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        BackendHarness.Response preview = call("GET", T + "preview" + q("pg-ext", "ext_cat_orders") + "&maxSamples=2", adminKey(), null);
        assertEquals(200, preview.status(), preview.body());
        // maxSamples=2 out of 5 rows returns two rows and flags that more remain.
        assertEquals(2, preview.json().getAsJsonArray("rows").size());
        assertTrue(preview.json().get("hasMoreRows").getAsBoolean());
    }

    @Test
    void aRestrictedConnectionIsIndexed() throws Exception {
        BackendHarness.Response r = call("POST", "/publicapi/catalog/index", adminKey(), "{\"connectionNames\":[\"pg-ext-restricted\"]}");
        // The reply lists the indexed connection with a last index time above zero.
        assertTrue(JsonParser.parseString(r.body()).getAsJsonArray().get(0).getAsJsonObject().get("lastIndexDate").getAsLong() > 0, r.body());
        assertTrue(searchIds("ext_cat_orders", adminKey()).contains("pg-ext-restricted:" + BackendHarness.env("DIP_TEST_PG_DATABASE", "dip_test") + ":public:ext_cat_orders"));
    }

    @Test
    void unknownTableAndRestrictedConnection() throws Exception {
        // A missing table gives 404 even on a connection the caller may use.
        assertEquals(404, call("GET", T + "get-summary" + q("pg-ext", "no_such_table"), adminKey(), null).status());
        // The restricted connection is usable by group finance only
        assertEquals(403, call("GET", T + "get-summary" + q("pg-ext-restricted", "ext_cat_orders"), userKey, null).status());
        assertEquals(403, call("GET", T + "preview" + q("pg-ext-restricted", "ext_cat_orders"), userKey, null).status());
        // Tables of a connection usable by all are found by all
        assertTrue(searchIds("ext_cat_orders", userKey).stream().anyMatch(h -> h.startsWith("pg-ext:")));
    }
}
