/*
 * Tests the global tag category admin API against project GTAGS, which start creates with the
 * project tag "Team:core" before any category exists. Global tags are stored on objects as
 * "Category:tag" strings, and the tests check that renaming or deleting a tag or category rewrites
 * those strings in datasets, recipes, project metadata and the project tag map. tagObjects saves a
 * dataset and a recipe directly through the DAOs. datasetTags and recipeTags return the tags as
 * JSON array text, so the assertions compare order as well as content. Each test uses its own
 * category names, because all tests share one backend and the class sets no method order.
 */
package com.daltetra.dip.server.api.admin;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class PublicAPIGlobalTagsControllerTest {
    /**
     * G is the category root; P is the public API root of the test project.
     */
    static final String G = "/publicapi/admin/global-tag-categories", P = "/publicapi/projects/GTAGS";
    static String userKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // Key of a non-admin user, used only to check refusals.
        userKey = BackendHarness.createUserWithKey("gtags-user");
        SerializedProject p = new SerializedProject();
        p.projectKey = "GTAGS";
        p.name = "Global tags";
        p.owner = "admin";
        // Set before the Team category exists; the rename test expects it rewritten along with the
        // objects' tags.
        p.tags.add("Team:core");
        BackendHarness.createProject(p);
    }

    /**
     * Asserts 200 with the body as the failure message, then returns the response for chaining.
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /** Saves a dataset and a recipe of that name carrying the tags. */
    static void tagObjects(String name, List<String> tags) {
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            SerializedDataset d = new SerializedDataset();
            d.projectKey = "GTAGS";
            d.name = name;
            d.type = "UploadedFiles";
            d.tags.addAll(tags);
            SpringUtils.getBean(DatasetsDAO.class).save(d);
            SerializedRecipe r = new SerializedRecipe();
            r.projectKey = "GTAGS";
            // The recipe is named compute_ followed by the dataset name; recipeTags relies on that
            // prefix.
            r.name = "compute_" + name;
            r.type = "sync";
            r.tags.addAll(tags);
            SpringUtils.getBean(RecipesDAO.class).save(r, null);
            t.commit("Tagged " + name);
        }
    }

    static String datasetTags(String name) throws Exception {
        return ok(call("GET", P + "/datasets/" + name, adminKey(), null)).json().get("tags").toString();
    }

    static String recipeTags(String name) throws Exception {
        // The recipe endpoint nests its fields under "recipe", unlike the dataset endpoint, which
        // has tags at the top level.
        return ok(call("GET", P + "/recipes/compute_" + name, adminKey(), null)).json().getAsJsonObject("recipe").get("tags").toString();
    }

    @Test
    void createsCategoryAndTagsAndRenameRewritesUsages() throws Exception {
        JsonObject cat = ok(call("POST", G, adminKey(), "{\"name\":\"Team\",\"globalTags\":[{\"name\":\"core\",\"color\":\"#112233\"}]}")).json();
        // No appliesTo was sent, so the category is expected to default to a list that includes
        // DATASET.
        assertTrue(cat.getAsJsonArray("appliesTo").toString().contains("DATASET"), cat.toString());
        // A tag added without a color gets one generated, expected to start with '#'.
        assertTrue(ok(call("POST", G + "/Team/tags", adminKey(), "{\"name\":\"web\"}")).json().get("color").getAsString().startsWith("#"));
        tagObjects("sales", List.of("Team:core", "local"));
        // Gives Team:core a color in the project tag map, so the rename below must carry the map
        // entry over to the new key.
        ok(call("PUT", P + "/tags", adminKey(), "{\"tags\":{\"Team:core\":{\"color\":\"#112233\"},\"local\":{}}}"));

        // Renaming core to platform turns "Team:core" into "Team:platform" wherever it is used;
        // "local", which has no category, stays unchanged and keeps its position.
        ok(call("PUT", G + "/Team/tags/core", adminKey(), "{\"name\":\"platform\"}"));
        assertEquals("[\"Team:platform\",\"local\"]", datasetTags("sales"));
        assertEquals("[\"Team:platform\",\"local\"]", recipeTags("sales"));
        assertEquals("[\"Team:platform\"]", ok(call("GET", P + "/metadata", adminKey(), null)).json().get("tags").toString());
        JsonObject projectTags = ok(call("GET", P + "/tags", adminKey(), null)).json().getAsJsonObject("tags");
        assertTrue(projectTags.has("Team:platform") && !projectTags.has("Team:core"), projectTags.toString());
        // The tag keeps its color after the rename, and the old name answers 404.
        assertEquals("#112233", ok(call("GET", G + "/Team/tags/platform", adminKey(), null)).json().get("color").getAsString());
        assertEquals(404, call("GET", G + "/Team/tags/core", adminKey(), null).status());

        // A category rename changes the prefix, so "Team:platform" becomes "Squad:platform" on the
        // dataset.
        ok(call("PUT", G + "/Team", adminKey(), "{\"name\":\"Squad\"}"));
        assertEquals("[\"Squad:platform\",\"local\"]", datasetTags("sales"));
        assertEquals(404, call("GET", G + "/Team", adminKey(), null).status());
    }

    @Test
    void deletesTagsKeepingRemovingOrReassigningUsages() throws Exception {
        ok(call("POST", G, adminKey(), "{\"name\":\"Env\",\"globalTags\":[{\"name\":\"dev\"},{\"name\":\"prod\"},{\"name\":\"test\"},{\"name\":\"qa\"}]}"));
        tagObjects("env", List.of("Env:dev", "Env:prod", "Env:test", "Env:qa"));

        // Reassigning dev to prod on objects that already carry prod leaves a single prod: the
        // list of four becomes prod, test, qa, with no duplicate.
        ok(call("DELETE", G + "/Env/tags/dev?deletionMode=reassign&reassignTo=prod", adminKey(), null));
        assertEquals("[\"Env:prod\",\"Env:test\",\"Env:qa\"]", datasetTags("env"));
        // remove mode strips Env:test from the usages; checked on the recipe this time.
        ok(call("DELETE", G + "/Env/tags/test?deletionMode=remove", adminKey(), null));
        assertEquals("[\"Env:prod\",\"Env:qa\"]", recipeTags("env"));
        // With no deletion mode, usages are kept: Env:qa stays on the dataset although the
        // category no longer defines qa, leaving prod as its only tag.
        ok(call("DELETE", G + "/Env/tags/qa", adminKey(), null));
        assertEquals("[\"Env:prod\",\"Env:qa\"]", datasetTags("env"));
        JsonArray left = ok(call("GET", G + "/Env", adminKey(), null)).json().getAsJsonArray("globalTags");
        assertEquals(1, left.size());
        assertEquals("prod", left.get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void deletesCategoryReassigningItsTagsToAnother() throws Exception {
        ok(call("POST", G, adminKey(), "{\"name\":\"Old\",\"globalTags\":[{\"name\":\"a\"},{\"name\":\"b\",\"color\":\"#000001\"}]}"));
        // appliesTo is given in lowercase here and accepted, unlike the unknown value in the
        // refusal test.
        ok(call("POST", G, adminKey(), "{\"name\":\"New\",\"globalTags\":[{\"name\":\"b\",\"color\":\"#000002\"}],\"appliesTo\":[\"dataset\"]}"));
        tagObjects("old", List.of("Old:a", "Old:b"));

        // Reassigning a whole category moves each tag by name: Old:a becomes New:a and Old:b
        // becomes New:b.
        ok(call("DELETE", G + "/Old?deletionMode=reassign&reassignTo=New", adminKey(), null));
        assertEquals("[\"New:a\",\"New:b\"]", datasetTags("old"));
        assertEquals(404, call("GET", G + "/Old", adminKey(), null).status());
        // Where both categories define b, New keeps its own color, not the one from Old; a, which
        // New lacked, is added to it.
        assertEquals("#000002", ok(call("GET", G + "/New/tags/b", adminKey(), null)).json().get("color").getAsString());
        ok(call("GET", G + "/New/tags/a", adminKey(), null));
        // remove mode on the category strips every New tag from the dataset, leaving an empty
        // array.
        ok(call("DELETE", G + "/New?deletionMode=remove", adminKey(), null));
        assertEquals("[]", datasetTags("old"));
    }

    @Test
    void refusesNonAdminsUnknownNamesAndBadArguments() throws Exception {
        // Non-admins are refused even a plain listing.
        assertEquals(403, call("GET", G, userKey, null).status());
        ok(call("POST", G, adminKey(), "{\"name\":\"Rules\",\"globalTags\":[{\"name\":\"one\"},{\"name\":\"two\"}]}"));
        assertEquals(404, call("GET", G + "/Rules/tags/nope", adminKey(), null).status());
        // A reassign target that does not exist answers 404, not 400.
        assertEquals(404, call("DELETE", G + "/Rules/tags/one?deletionMode=reassign&reassignTo=nope", adminKey(), null).status());
        // A second category with an existing name is refused.
        assertEquals(400, call("POST", G, adminKey(), "{\"name\":\"Rules\"}").status());
        // Duplicate tag names within one category are refused.
        assertEquals(400, call("POST", G, adminKey(), "{\"name\":\"Dup\",\"globalTags\":[{\"name\":\"x\"},{\"name\":\"x\"}]}").status());
        assertEquals(400, call("POST", G, adminKey(), "{\"name\":\"Bad\",\"appliesTo\":[\"nothing\"]}").status());
        // Renaming a tag to a name already in its category is refused.
        assertEquals(400, call("PUT", G + "/Rules/tags/one", adminKey(), "{\"name\":\"two\"}").status());
        // Reassigning a category to itself is refused.
        assertEquals(400, call("DELETE", G + "/Rules?deletionMode=reassign&reassignTo=Rules", adminKey(), null).status());
    }
}
