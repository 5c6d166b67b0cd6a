/*
 * Runs the public project-standards API end to end against one started backend. Checks are
 * imported or defined under the global routes, grouped into named scopes that select projects by
 * key or tag, and then run per project; the last report is read back and compared check by check.
 * Datasets and recipes are written as JSON files straight under DIP_HOME, so a project has flow
 * content without going through other APIs. Every admin call goes through ok, which fails on any
 * non-200 status. run blocks on the returned future before it reads the report, so the report
 * always belongs to that run.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIProjectStandardsControllerTest {
    /**
     * PS prefixes the global standards routes and P the per-project ones; both end in a slash so
     * ids append directly.
     */
    static final String PS = "/publicapi/project-standards/";
    static final String P = "/publicapi/projects/";
    /**
     * Set once in start; createProject grants this user READ_CONF on every project it makes, which
     * rules relies on.
     */
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("ps-reader");
    }

    /**
     * shortDesc may be null, as scopesOrderAndDefault passes, and tags may be empty; the owner is
     * always admin.
     */
    static void createProject(String key, String shortDesc, String... tags) {
        SerializedProject p = new SerializedProject();
        p.projectKey = key;
        p.name = key;
        p.owner = "admin";
        p.shortDesc = shortDesc;
        p.tags.addAll(List.of(tags));
        p.permissions.add(BackendHarness.item("ps-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
    }

    /**
     * Writes the raw JSON to DIP_HOME/config/projects/<path>, creating parent directories first
     * and overwriting any existing file; DIP_HOME must be set in the environment.
     */
    static void write(String path, String json) throws Exception {
        Path f = Path.of(System.getenv("DIP_HOME"), "config/projects", path);
        Files.createDirectories(f.getParent());
        Files.writeString(f, json);
    }

    /**
     * Always uses the admin key and puts the response body in the failure message, so a wrong
     * status shows the server's error text.
     */
    static String ok(String method, String path, String body) throws Exception {
        BackendHarness.Response r = call(method, path, adminKey(), body);
        assertEquals(200, r.status(), r.body());
        return r.body();
    }

    static JsonObject okJson(String method, String path, String body) throws Exception {
        return JsonParser.parseString(ok(method, path, body)).getAsJsonObject();
    }

    /**
     * Returns only the status, for the negative cases; GET sends no body while every other method
     * sends an empty object.
     */
    static int status(String key, String method, String path) throws Exception {
        return call(method, path, key, method.equals("GET") ? null : "{}").status();
    }

    /** Runs the checks on the project and answers the last report. */
    static JsonObject run(String key, String query) throws Exception {
        // query is appended as-is, either "" or a string starting with "?", such as
        // "?checkIds=recipe-naming". The response is a serialized future, not the report.
        String fr = ok("POST", P + key + "/project-standards/actions/run" + query, null);
        SpringUtils.getBean(FutureService.class).waitForFinalResponse(JSON.parse(fr, FutureResponse.class));
        return okJson("GET", P + key + "/project-standards/last-report", null);
    }

    /**
     * Maps each checkId to its status plus the JsonArray text of its failed items, for example
     * "FAILED [\"Stray\"]"; a repeated checkId keeps the last entry.
     */
    static Map<String, String> statuses(JsonObject report) {
        Map<String, String> ret = new HashMap<>();
        for (var e : report.getAsJsonArray("results")) {
            JsonObject r = e.getAsJsonObject();
            ret.put(r.get("checkId").getAsString(), r.get("status").getAsString() + " " + r.getAsJsonArray("failedItems"));
        }
        return ret;
    }

    @Test
    void checksScopeRunAndReport() throws Exception {
        createProject("PS_RUN", "Sales");
        // raw has a description, two tags and, through compute_raw, a producing recipe, so it
        // passes every dataset check.
        write("PS_RUN/datasets/raw.json", "{\"type\":\"Filesystem\",\"shortDesc\":\"raw sales\",\"tags\":[\"a\",\"b\"]}");
        // Stray has no description, one tag and no recipe, so it fails dataset-description,
        // flow-no-orphan-dataset and tags2, whose minTags is 2.
        write("PS_RUN/datasets/Stray.json", "{\"type\":\"Filesystem\",\"tags\":[\"a\"]}");
        write("PS_RUN/recipes/compute_raw.json", "{\"type\":\"sync\",\"outputs\":{\"main\":{\"items\":[{\"ref\":\"raw\"}]}}}");
        assertEquals(5, JsonParser.parseString(ok("GET", PS + "check-specs", null)).getAsJsonArray().size());

        JsonArray imported = JsonParser.parseString(ok("POST", PS + "checks/actions/import?checkSpecElementTypes="
                + "project-description,dataset-description,flow-no-orphan-dataset,recipe-naming", null)).getAsJsonArray();
        // The fourth element is recipe-naming, the fourth type requested, and the imported check
        // takes the element type as its id.
        assertEquals("recipe-naming", imported.get(3).getAsJsonObject().get("id").getAsString());
        ok("PUT", PS + "checks/tags2", "{\"checkElementType\":\"dataset-tags\",\"params\":{\"minTags\":2}}");
        // The pattern [A-Z]+ cannot match the lowercase compute_raw, so caps fails on it while the
        // imported recipe-naming passes.
        ok("PUT", PS + "checks/caps", "{\"checkElementType\":\"recipe-naming\",\"params\":{\"pattern\":\"[A-Z]+\"}}");
        ok("POST", PS + "scopes/Sales", "{\"projects\":[\"PS_RUN\"],\"checks\":[\"project-description\",\"dataset-description\","
                + "\"flow-no-orphan-dataset\",\"recipe-naming\",\"tags2\",\"caps\"]}");
        assertEquals("Sales", ok("GET", P + "PS_RUN/project-standards/scope", null));

        JsonObject report = run("PS_RUN", "");
        assertEquals("Sales", report.get("scopeName").getAsString());
        // One failed check is enough to mark the whole report FAILED.
        assertEquals("FAILED", report.get("status").getAsString());
        assertEquals(Map.of("project-description", "SUCCESS []", "dataset-description", "FAILED [\"Stray\"]",
                "flow-no-orphan-dataset", "FAILED [\"Stray\"]", "recipe-naming", "SUCCESS []",
                "tags2", "FAILED [\"Stray\"]", "caps", "FAILED [\"compute_raw\"]"), statuses(report));
        // Limiting the run to recipe-naming leaves only a passing check, so the report turns
        // SUCCESS.
        assertEquals("SUCCESS", run("PS_RUN", "?checkIds=recipe-naming").get("status").getAsString());
        // a one-letter project key has its report too
        createProject("Q", "Short");
        assertEquals("Q", run("Q", "").get("projectKey").getAsString());
    }

    @Test
    void scopesOrderAndDefault() throws Exception {
        createProject("PS_SCOPE", null, "finance");
        // ByTag is created first and matches through the finance tag; ByKey matches the same
        // project by key.
        ok("POST", PS + "scopes/ByTag", "{\"tags\":[\"finance\"]}");
        ok("POST", PS + "scopes/ByKey", "{\"projects\":[\"PS_SCOPE\"]}");
        // Both scopes match, and the earlier one in scope order wins.
        assertEquals("ByTag", ok("GET", P + "PS_SCOPE/project-standards/scope", null));
        ok("POST", PS + "scopes/ByKey/actions/reorder?index=0", null);
        assertEquals("ByKey", ok("GET", P + "PS_SCOPE/project-standards/scope", null));
        // Only two scopes exist, so index 5 is out of range and is refused with 400.
        assertEquals(400, status(adminKey(), "POST", PS + "scopes/ByKey/actions/reorder?index=5"));
        ok("DELETE", PS + "scopes/ByKey", null);
        ok("DELETE", PS + "scopes/ByTag", null);
        // With no named scope matching, the project falls back to Default.
        assertEquals("Default", ok("GET", P + "PS_SCOPE/project-standards/scope", null));

        ok("PUT", PS + "checks/desc", "{\"checkElementType\":\"project-description\"}");
        // Default can be changed with PUT but cannot be deleted or created with POST, as the two
        // 400s below show.
        ok("PUT", PS + "scopes/Default", "{\"checks\":[\"desc\"]}");
        assertEquals(1, okJson("GET", PS + "default-scope", null).getAsJsonArray("checks").size());
        assertEquals(400, status(adminKey(), "DELETE", PS + "scopes/Default"));
        assertEquals(400, status(adminKey(), "POST", PS + "scopes/Default"));
    }

    @Test
    void rules() throws Exception {
        createProject("PS_RULES", "x");
        assertEquals(404, status(adminKey(), "GET", PS + "checks/nope"));
        assertEquals(404, call("POST", PS + "scopes/S", adminKey(), "{\"checks\":[\"nope\"]}").status());
        // Unknown check ids are 404 both in a scope definition and in checkIds on a run.
        assertEquals(404, status(adminKey(), "POST", P + "PS_RULES/project-standards/actions/run?checkIds=nope"));
        assertEquals(400, status(adminKey(), "POST", PS + "checks/actions/import?checkSpecElementTypes=nope"));
        // The id in the body differs from the id in the path, which is a 400.
        assertEquals(400, call("PUT", PS + "checks/a", adminKey(), "{\"id\":\"b\",\"checkElementType\":\"dataset-tags\"}").status());
        // No run has happened on PS_RULES yet, so there is no last report.
        assertEquals(404, status(adminKey(), "GET", P + "PS_RULES/project-standards/last-report"));

        // READ_CONF is enough to read a project's scope but neither to list check specs nor to run
        // checks.
        assertEquals(403, status(readerKey, "GET", PS + "check-specs"));
        assertEquals(403, status(readerKey, "POST", P + "PS_RULES/project-standards/actions/run"));
        assertEquals(200, status(readerKey, "GET", P + "PS_RULES/project-standards/scope"));
    }
}
