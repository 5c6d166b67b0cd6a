package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIProjectStandardsControllerTest {
    static final String PS = "/publicapi/project-standards/";
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("ps-reader");
    }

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

    static void writeConfig(String path, String json) {
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            t.writeObject(path, JsonParser.parseString(json));
            t.commit("Test file " + path);
        }
    }

    static String ok(String method, String path, String body) throws Exception {
        BackendHarness.Response r = call(method, path, adminKey(), body);
        assertEquals(200, r.status(), r.body());
        return r.body();
    }

    /** The report of a run the API started. */
    static JsonObject done(String futureResponse) throws Exception {
        JsonObject fr = JsonParser.parseString(futureResponse).getAsJsonObject();
        if (fr.get("hasResult").getAsBoolean()) return fr.getAsJsonObject("result");
        var r = SpringUtils.getBean(FutureService.class).waitForFinalResponse(fr.get("jobId").getAsString());
        return JsonParser.parseString(JSON.json(r.result)).getAsJsonObject();
    }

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
        writeConfig("projects/PS_RUN/datasets/raw.json", "{\"type\":\"Filesystem\",\"shortDesc\":\"raw sales\",\"tags\":[\"a\",\"b\"]}");
        writeConfig("projects/PS_RUN/datasets/Stray.json", "{\"type\":\"Filesystem\",\"tags\":[\"a\"]}");
        writeConfig("projects/PS_RUN/recipes/compute_raw.json", "{\"type\":\"sync\",\"outputs\":{\"main\":{\"items\":[{\"ref\":\"raw\"}]}}}");
        assertEquals(5, JsonParser.parseString(ok("GET", PS + "check-specs", null)).getAsJsonArray().size());

        JsonArray imported = JsonParser.parseString(ok("POST", PS + "checks/actions/import?checkSpecElementTypes="
                + "project-description,dataset-description,flow-no-orphan-dataset,recipe-naming", null)).getAsJsonArray();
        assertEquals("recipe-naming", imported.get(3).getAsJsonObject().get("id").getAsString());
        ok("PUT", PS + "checks/tags2", "{\"checkElementType\":\"dataset-tags\",\"params\":{\"minTags\":2}}");
        ok("PUT", PS + "checks/caps", "{\"checkElementType\":\"recipe-naming\",\"params\":{\"pattern\":\"[A-Z]+\"}}");
        ok("POST", PS + "scopes/Sales", "{\"projects\":[\"PS_RUN\"],\"checks\":[\"project-description\",\"dataset-description\","
                + "\"flow-no-orphan-dataset\",\"recipe-naming\",\"tags2\",\"caps\"]}");
        assertEquals("Sales", ok("GET", "/publicapi/projects/PS_RUN/project-standards/scope", null));

        done(ok("POST", "/publicapi/projects/PS_RUN/project-standards/actions/run", null));
        JsonObject report = JsonParser.parseString(ok("GET", "/publicapi/projects/PS_RUN/project-standards/last-report", null)).getAsJsonObject();
        assertEquals("Sales", report.get("scopeName").getAsString());
        assertEquals("FAILED", report.get("status").getAsString());
        assertEquals(Map.of("project-description", "SUCCESS []", "dataset-description", "FAILED [\"Stray\"]",
                "flow-no-orphan-dataset", "FAILED [\"Stray\"]", "recipe-naming", "SUCCESS []",
                "tags2", "FAILED [\"Stray\"]", "caps", "FAILED [\"compute_raw\"]"), statuses(report));

        // Only the named checks; the report replaces the last one.
        report = done(ok("POST", "/publicapi/projects/PS_RUN/project-standards/actions/run?checkIds=recipe-naming", null));
        assertEquals("SUCCESS", report.get("status").getAsString());
        assertEquals(1, JsonParser.parseString(ok("GET", "/publicapi/projects/PS_RUN/project-standards/last-report", null))
                .getAsJsonObject().getAsJsonArray("results").size());
    }

    @Test
    void scopesOrderAndDefault() throws Exception {
        createProject("PS_SCOPE", null, "finance");
        ok("POST", PS + "scopes/ByTag", "{\"tags\":[\"finance\"]}");
        ok("POST", PS + "scopes/ByKey", "{\"projects\":[\"PS_SCOPE\"]}");
        assertEquals("ByTag", ok("GET", "/publicapi/projects/PS_SCOPE/project-standards/scope", null));
        ok("POST", PS + "scopes/ByKey/actions/reorder?index=0", null);
        assertEquals("ByKey", ok("GET", "/publicapi/projects/PS_SCOPE/project-standards/scope", null));
        assertEquals(400, call("POST", PS + "scopes/ByKey/actions/reorder?index=5", adminKey(), null).status());
        ok("DELETE", PS + "scopes/ByKey", null);
        ok("DELETE", PS + "scopes/ByTag", null);
        assertEquals("Default", ok("GET", "/publicapi/projects/PS_SCOPE/project-standards/scope", null));

        ok("PUT", PS + "checks/desc", "{\"checkElementType\":\"project-description\"}");
        ok("PUT", PS + "scopes/Default", "{\"checks\":[\"desc\"]}");
        assertEquals("desc", JsonParser.parseString(ok("GET", PS + "default-scope", null)).getAsJsonObject().getAsJsonArray("checks").get(0).getAsString());
        ok("DELETE", PS + "checks/desc", null);
        assertEquals(0, JsonParser.parseString(ok("GET", PS + "default-scope", null)).getAsJsonObject().getAsJsonArray("checks").size());
        assertEquals(400, call("DELETE", PS + "scopes/Default", adminKey(), null).status());
        assertEquals(400, call("POST", PS + "scopes/Default", adminKey(), "{}").status());
    }

    @Test
    void rules() throws Exception {
        createProject("PS_RULES", "x");
        assertEquals(404, call("GET", PS + "checks/nope", adminKey(), null).status());
        assertEquals(404, call("POST", PS + "scopes/S", adminKey(), "{\"checks\":[\"nope\"]}").status());
        assertEquals(404, call("POST", "/publicapi/projects/PS_RULES/project-standards/actions/run?checkIds=nope", adminKey(), null).status());
        assertEquals(400, call("POST", PS + "checks/actions/import?checkSpecElementTypes=nope", adminKey(), null).status());
        assertEquals(400, call("PUT", PS + "checks/a", adminKey(), "{\"id\":\"b\",\"checkElementType\":\"dataset-tags\"}").status());
        assertEquals(400, call("PUT", PS + "checks/a", adminKey(), "{\"checkElementType\":\"nope\"}").status());
        assertEquals(404, call("GET", "/publicapi/projects/PS_RULES/project-standards/last-report", adminKey(), null).status());

        assertEquals(403, call("GET", PS + "check-specs", readerKey, null).status());
        assertEquals(403, call("POST", "/publicapi/projects/PS_RULES/project-standards/actions/run", readerKey, null).status());
        assertEquals(200, call("GET", "/publicapi/projects/PS_RULES/project-standards/scope", readerKey, null).status());
    }
}
