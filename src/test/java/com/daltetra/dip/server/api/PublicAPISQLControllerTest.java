/*
 * Exercises the public SQL query API: POST starts a query and returns its queryId and result
 * schema, GET stream sends the rows, and GET finish-streaming tells how the query ended and
 * releases it. start creates a PostgreSQL connection and a project SQLQ. The order of calls
 * matters: finish-streaming before stream is a 400, after stream it reports success or the
 * failure, and once more it is a 404. Queries run as the admin unless a user key is passed to
 * start.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.BackendHarness.env;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;

class PublicAPISQLControllerTest {
    static final String Q = "/publicapi/sql/queries/";

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        BackendHarness.createPostgreSQLConnection("sqlq-pg");
        SerializedProject p = new SerializedProject();
        p.projectKey = p.name = "SQLQ";
        BackendHarness.createProject(p);
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /**
     * Overloads the static start by parameter list; posts the body with the given key and returns
     * only the queryId.
     */
    static String start(String body, String key) throws Exception {
        return ok(call("POST", Q, key, body)).json().get("queryId").getAsString();
    }

    @Test
    void queryStreamedAsJsonAndCsv() throws Exception {
        BackendHarness.Response started = ok(call("POST", Q, adminKey(),
                "{\"type\":\"sql\",\"connection\":\"sqlq-pg\",\"query\":\"SELECT x AS n, 'v' || x AS label FROM generate_series(1,3) x ORDER BY x\"}"));
        // The schema comes with the start response, before any row is streamed; label is the
        // second column.
        assertEquals("label", started.json().getAsJsonArray("schema").get(1).getAsJsonObject().get("name").getAsString());
        String id = started.json().get("queryId").getAsString();
        // JSON streaming gives an array of rows with every value as a string.
        assertEquals("[[\"1\",\"v1\"],[\"2\",\"v2\"],[\"3\",\"v3\"]]", ok(call("GET", Q + id + "/stream", adminKey(), null)).body());
        ok(call("GET", Q + id + "/finish-streaming", adminKey(), null));

        // On the connection of a dataset, with the pre- and post-queries, as CSV with a chosen separator
        try (Connection c = BackendHarness.pg(); Statement st = c.createStatement()) {
            // Drops the table so it holds only rows added by the pre- and post-queries.
            st.execute("DROP TABLE IF EXISTS sqlq_people");
        }
        ok(call("POST", "/publicapi/projects/SQLQ/datasets/", adminKey(), "{\"projectKey\":\"SQLQ\",\"name\":\"people\",\"type\":\"PostgreSQL\","
                + "\"params\":{\"connection\":\"sqlq-pg\",\"table\":\"sqlq_people\"},\"schema\":{\"columns\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"}]}}"));
        // datasetFullName PROJECT.name runs the query on the dataset's connection; the pre-query
        // adds Ann before the query and the post-query adds Bo after, so the query sees only Ann.
        id = start("{\"datasetFullName\":\"SQLQ.people\",\"preQueries\":[\"INSERT INTO sqlq_people VALUES (1, 'Ann')\"],"
                + "\"query\":\"SELECT id, name FROM sqlq_people\",\"postQueries\":[\"INSERT INTO sqlq_people VALUES (2, 'Bo')\"]}", adminKey());
        // formatParams is JSON, URL-encoded because it goes in the query string.
        String params = URLEncoder.encode("{\"separator\":\";\"}", StandardCharsets.UTF_8);
        assertEquals("id;name\n1;Ann\n", ok(call("GET", Q + id + "/stream?format=csv&formatParams=" + params, adminKey(), null)).body());
        ok(call("GET", Q + id + "/finish-streaming", adminKey(), null));
        id = start("{\"connection\":\"sqlq-pg\",\"query\":\"SELECT count(*) FROM sqlq_people\"}", adminKey());
        // Both inserts are now there, so the count is 2.
        assertEquals("[[\"2\"]]", ok(call("GET", Q + id + "/stream", adminKey(), null)).body());
    }

    @Test
    void failuresAndFinishStreaming() throws Exception {
        // Row 2000 fails after the first rows went out: only finish-streaming tells
        String id = start("{\"connection\":\"sqlq-pg\",\"query\":\"SELECT x, 1 / (2000 - x) FROM generate_series(1, 3000) x\"}", adminKey());
        // Nothing has been streamed yet, so there is no outcome to report.
        assertEquals(400, call("GET", Q + id + "/finish-streaming", adminKey(), null).status());
        // The body is ignored; the call only drives the query until it fails.
        call("GET", Q + id + "/stream?format=tsv-excel-noheader", adminKey(), null);
        BackendHarness.Response finish = call("GET", Q + id + "/finish-streaming", adminKey(), null);
        assertEquals(500, finish.status());
        assertTrue(finish.body().contains("division by zero"), finish.body());
        // The first finish released the query, so it is no longer known.
        assertEquals(404, call("GET", Q + id + "/finish-streaming", adminKey(), null).status());

        BackendHarness.Response bad = call("POST", Q, adminKey(), "{\"connection\":\"sqlq-pg\",\"query\":\"SELECT * FROM no_such_table\"}");
        // An error caught when starting the query is a 400 at POST and names the table.
        assertEquals(400, bad.status());
        assertTrue(bad.body().contains("no_such_table"), bad.body());
    }

    @Test
    void hiveImpalaAndSparkNeedAConfiguredServer() throws Exception {
        BackendHarness.Response r = call("POST", Q, adminKey(), "{\"type\":\"hive\",\"database\":\"default\",\"query\":\"SELECT 1\"}");
        assertEquals(400, r.status());
        // The message names the setting that holds the hive JDBC URL.
        assertTrue(r.body().contains("No hive server is configured: set dku.sql.hive.jdbcUrl"), r.body());
        assertEquals(400, call("POST", Q, adminKey(), "{\"type\":\"spark\",\"database\":\"default\",\"query\":\"SELECT 1\"}").status());
    }

    @Test
    void connectionUsageRules() throws Exception {
        // usableBy ALLOWED limits the connection to sql-analysts; the database settings come from
        // the environment, with the same defaults as the test database.
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"sqlq-private\",\"type\":\"PostgreSQL\",\"usableBy\":\"ALLOWED\","
                + "\"allowedGroups\":[\"sql-analysts\"],\"params\":{\"host\":\"" + env("DIP_TEST_PG_HOST", "localhost") + "\",\"port\":"
                + env("DIP_TEST_PG_PORT", "5432") + ",\"db\":\"" + env("DIP_TEST_PG_DATABASE", "dip_test") + "\",\"user\":\""
                + env("DIP_TEST_PG_USER", "dip_test") + "\",\"password\":\"" + env("DIP_TEST_PG_PASSWORD", "dip_test") + "\"}}"));
        String userKey = BackendHarness.createUserWithKey("sqlq-user");
        // sqlq-user is in no group, so the private connection is refused with 403.
        assertEquals(403, call("POST", Q, userKey, "{\"connection\":\"sqlq-private\",\"query\":\"SELECT 1\"}").status());
        // The same user can query through sqlq-pg and stream the result.
        String id = start("{\"connection\":\"sqlq-pg\",\"query\":\"SELECT 1\"}", userKey);
        ok(call("GET", Q + id + "/stream", userKey, null));
        // An unknown connection name is 404 rather than 403.
        assertEquals(404, call("POST", Q, userKey, "{\"connection\":\"no-such\",\"query\":\"SELECT 1\"}").status());
    }
}
