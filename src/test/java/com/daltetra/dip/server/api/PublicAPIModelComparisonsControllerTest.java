/*
 * Tests create, read, update and delete of model comparisons in project MCOMP, plus how their
 * compared items are checked. Setup writes trained model versions straight into their model
 * folders instead of training them: m1 and m2 are regressions, c1 is a binary classification, and
 * e1 is a regression with ensemble parameters. Tests refer to these versions by ref ids of the
 * form S-MCOMP-<model>-v1, and body builds the request JSON. A reader with READ_CONF can read
 * comparisons but cannot write them.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class PublicAPIModelComparisonsControllerTest {
    static final String P = "/publicapi/projects/MCOMP/";
    /**
     * Base of the comparison URLs. Ids are appended directly, so the trailing slash is required.
     */
    static final String C = P + "modelcomparisons/";
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("mc-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = "MCOMP";
        p.name = "MCOMP";
        p.permissions.add(BackendHarness.item("mc-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        version("m1", "REGRESSION", null);
        version("m2", "REGRESSION", null);
        version("c1", "BINARY_CLASSIFICATION", null);
        version("e1", "REGRESSION", "{\"ensemble_params\":{\"method\":\"AVERAGE\"}}");
    }

    /** A trained version v1 of saved model sm, as the lab leaves it. */
    static void version(String sm, String predictionType, String modelingParams) throws Exception {
        FullModelId fmi = new FullModelId("MCOMP", sm, "v1");
        // The model folder is created first because Files.writeString does not create parent
        // directories.
        Files.createDirectories(fmi.getModelFolder().toPath());
        // Only state and predictionType are written. A comparison of REGRESSION that includes the
        // classification model c1 is refused, so this prediction type is what the task type is
        // checked against.
        Files.writeString(fmi.getModelFile("train_info.json").toPath(), "{\"state\":\"DONE\",\"predictionType\":\"" + predictionType + "\"}");
        // Only e1 gets this file; its ensemble_params are what get e1 refused as an ensemble.
        if (modelingParams != null) Files.writeString(fmi.getModelFile("rmodeling_params.json").toPath(), modelingParams);
    }

    /**
     * Builds the JSON with Gson, so names and ids are escaped. Each ref becomes one item holding
     * only refId, in the order given.
     */
    static String body(String name, String taskType, String... refs) {
        JsonObject o = new JsonObject();
        o.addProperty("projectKey", "MCOMP");
        o.addProperty("displayName", name);
        o.addProperty("modelTaskType", taskType);
        JsonArray items = new JsonArray();
        for (String r : refs) {
            JsonObject i = new JsonObject();
            i.addProperty("refId", r);
            items.add(i);
        }
        o.add("comparedModels", items);
        return JSON.json(o);
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    @Test
    void comparisonOfTwoModelsIsCreatedReadUpdatedAndDeleted() throws Exception {
        String id = ok(call("POST", C, adminKey(), body("two", "REGRESSION", "S-MCOMP-m1-v1", "S-MCOMP-m2-v1"))).json().get("id").getAsString();
        JsonObject mc = ok(call("GET", C + id, readerKey, null)).json();
        assertEquals(2, mc.getAsJsonArray("comparedModels").size());
        // Compared models keep the order they were created in: index 1 is m2.
        assertEquals("S-MCOMP-m2-v1", mc.getAsJsonArray("comparedModels").get(1).getAsJsonObject().get("refId").getAsString());
        assertTrue(ok(call("GET", C, readerKey, null)).body().contains(id));
        // The same comparison also appears in the evaluation-comparison listing.
        assertTrue(ok(call("GET", "/publicapi/projects/MCOMP/evaluationcomparisons/", adminKey(), null)).body().contains(id));
        // A task-type filter that matches nothing gives an empty array, not an error.
        assertEquals("[]", ok(call("GET", C + "?modelTaskTypes=AGENT", adminKey(), null)).body());

        mc.addProperty("displayName", "just one");
        // Removes the second compared model, then PUTs the whole object back.
        mc.getAsJsonArray("comparedModels").remove(1);
        ok(call("PUT", C + id, adminKey(), JSON.json(mc)));
        JsonObject updated = ok(call("GET", C + id, adminKey(), null)).json();
        assertEquals("just one", updated.get("displayName").getAsString());
        assertEquals(1, updated.getAsJsonArray("comparedModels").size());

        ok(call("DELETE", C + id, adminKey(), null));
        assertEquals(404, call("GET", C + id, adminKey(), null).status());
    }

    @Test
    void comparedItemsMustExistMatchTheTaskTypeAndNotBeEnsembles() throws Exception {
        // Each case gets 400: mixed task types, a model that does not exist, an ensemble, the same
        // ref twice, a ref that cannot be parsed, and an empty display name.
        assertEquals(400, call("POST", C, adminKey(), body("x", "REGRESSION", "S-MCOMP-m1-v1", "S-MCOMP-c1-v1")).status());
        assertEquals(400, call("POST", C, adminKey(), body("x", "REGRESSION", "S-MCOMP-nope-v1")).status());
        assertEquals(400, call("POST", C, adminKey(), body("x", "REGRESSION", "S-MCOMP-e1-v1")).status());
        assertEquals(400, call("POST", C, adminKey(), body("x", "REGRESSION", "S-MCOMP-m1-v1", "S-MCOMP-m1-v1")).status());
        assertEquals(400, call("POST", C, adminKey(), body("x", "REGRESSION", "garbage")).status());
        assertEquals(400, call("POST", C, adminKey(), body("", "REGRESSION", "S-MCOMP-m1-v1")).status());
    }

    @Test
    void readersCannotWrite() throws Exception {
        assertEquals(403, call("POST", C, readerKey, body("r", "REGRESSION", "S-MCOMP-m1-v1")).status());
        String id = ok(call("POST", C, adminKey(), body("kept", "REGRESSION", "S-MCOMP-m1-v1"))).json().get("id").getAsString();
        assertEquals(403, call("DELETE", C + id, readerKey, null).status());
        // An unknown comparison id gives 404.
        assertEquals(404, call("GET", C + "nope", adminKey(), null).status());
    }
}
