/*
 * Exercises the SQL notebook routes of one project: create, read, rename, list, per-cell run
 * history, history clearing and deletion, plus permission and not-found checks. Setup creates a
 * PostgreSQL connection, a reader user with only READ_CONF, and the SQLNB project that grants it.
 * create() posts a one-cell notebook as the admin and returns the generated id; the tests then
 * address that id under the notebooks path.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonObject;

class PublicAPISQLNotebooksControllerTest {
    static final String N = "/publicapi/projects/SQLNB/sql-notebooks/";
    /**
     * Cell c1 has two runs, r1 at runOn 100 and r2 at runOn 200, each with a futureId. Cell c2 has
     * a single run, r3, with no futureId.
     */
    static final String HISTORY = "{\"c1\":[{\"id\":\"r1\",\"sql\":\"SELECT 1\",\"state\":\"DONE\",\"runOn\":100,\"futureId\":\"f1\"},"
            + "{\"id\":\"r2\",\"sql\":\"SELECT 2\",\"state\":\"FAILED\",\"runOn\":200,\"futureId\":\"f2\"}],\"c2\":[{\"id\":\"r3\",\"sql\":\"SELECT 3\",\"runOn\":300}]}";
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        BackendHarness.createPostgreSQLConnection("sqlnb-pg");
        readerKey = BackendHarness.createUserWithKey("sqlnb-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = p.name = "SQLNB";
        p.permissions.add(BackendHarness.item("sqlnb-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
    }

    /**
     * Fails unless the status is 200. Returns the parsed object only when the body starts with a
     * brace and null otherwise, so it can also wrap calls whose answer is not a JSON object.
     */
    static JsonObject ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r.body().startsWith("{") ? r.json() : null;
    }

    static String create(String name) throws Exception {
        return ok(call("POST", N, adminKey(), "{\"projectKey\":\"SQLNB\",\"name\":\"" + name + "\",\"connection\":\"sqlnb-pg\","
                + "\"cells\":[{\"id\":\"c1\",\"code\":\"SELECT 1\"}]}")).get("id").getAsString();
    }

    @Test
    void notebookCrudAndHistory() throws Exception {
        String id = create("Explore");
        JsonObject nb = ok(call("GET", N + id, readerKey, null));
        assertEquals("SELECT 1", nb.getAsJsonArray("cells").get(0).getAsJsonObject().get("code").getAsString());
        // The rename body carries no cells; afterwards the listing is only checked for the new
        // name, as seen by the reader.
        ok(call("PUT", N + id, adminKey(), "{\"id\":\"" + id + "\",\"projectKey\":\"SQLNB\",\"name\":\"Explore 2\",\"connection\":\"sqlnb-pg\"}"));
        assertTrue(call("GET", N, readerKey, null).body().contains("\"name\":\"Explore 2\""));

        ok(call("PUT", N + id + "/history", adminKey(), HISTORY));
        JsonObject h = ok(call("GET", N + id + "/history", adminKey(), null));
        assertEquals("f1", h.getAsJsonArray("c1").get(0).getAsJsonObject().get("futureId").getAsString());
        // The admin sees futureId on history entries, while the reader gets the same history
        // without any futureId field.
        assertFalse(call("GET", N + id + "/history", readerKey, null).body().contains("futureId"));

        // Keeping one run of c1 leaves r2, the later of its two runs by runOn. Cell c2 keeps its
        // run because only c1 is named.
        ok(call("POST", N + id + "/history/clear", adminKey(), "{\"cellId\":\"c1\",\"numRunsToRetain\":1}"));
        h = ok(call("GET", N + id + "/history", adminKey(), null));
        assertEquals(1, h.getAsJsonArray("c1").size());
        assertEquals("r2", h.getAsJsonArray("c1").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(1, h.getAsJsonArray("c2").size());
        // With no cellId and zero runs to retain, every cell's history is emptied, and the history
        // body becomes an empty object.
        ok(call("POST", N + id + "/history/clear", adminKey(), "{\"numRunsToRetain\":0}"));
        assertEquals("{}", call("GET", N + id + "/history", adminKey(), null).body());

        ok(call("DELETE", N + id, adminKey(), null));
        assertEquals(404, call("GET", N + id, adminKey(), null).status());
    }

    @Test
    void permissionsAndErrors() throws Exception {
        String id = create("Shared");
        String body = "{\"id\":\"" + id + "\",\"projectKey\":\"SQLNB\",\"name\":\"Mine\",\"connection\":\"sqlnb-pg\"}";
        // The reader holds only READ_CONF, so every write is refused with 403: rename, history
        // write, deletion and creation.
        assertEquals(403, call("PUT", N + id, readerKey, body).status());
        assertEquals(403, call("PUT", N + id + "/history", readerKey, "{}").status());
        assertEquals(403, call("DELETE", N + id, readerKey, null).status());
        assertEquals(403, call("POST", N, readerKey, "{\"projectKey\":\"SQLNB\",\"name\":\"x\",\"connection\":\"sqlnb-pg\"}").status());

        // Unknown notebook ids answer 404 on read and write, for both the notebook and its
        // history.
        assertEquals(404, call("GET", N + "nope", adminKey(), null).status());
        assertEquals(404, call("GET", N + "nope/history", adminKey(), null).status());
        assertEquals(404, call("PUT", N + "nope", adminKey(), body.replace(id, "nope")).status());
        assertEquals(404, call("PUT", N + "nope/history", adminKey(), "{}").status());
        // Moving the notebook to another project key answers 400. POSTing a body that already
        // carries an existing id also answers 400, and naming an unknown connection answers 404.
        assertEquals(400, call("PUT", N + id, adminKey(), body.replace("SQLNB", "OTHER")).status());
        assertEquals(400, call("POST", N, adminKey(), body).status());
        assertEquals(404, call("POST", N, adminKey(), "{\"projectKey\":\"SQLNB\",\"name\":\"x\",\"connection\":\"no-such\"}").status());
    }
}
