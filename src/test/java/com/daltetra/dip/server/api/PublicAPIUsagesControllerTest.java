/*
 * Checks the usages routes that list which flow objects refer to a dataset, managed folder or
 * plugin. Setup creates project USAGES with datasets a, b and c through the API, then in one write
 * transaction saves folder f1, recipes forming a -> b -> c and f1 -> c, and an analysis on b.
 * Tests read usages as reader, outsider or admin and compare exact JSON strings, so the order of
 * entries is part of what is checked.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;

class PublicAPIUsagesControllerTest {
    static final String P = "/publicapi/projects/USAGES/";
    static String readerKey;
    /**
     * A user given no permission on the project, used for the 403 case.
     */
    static String outsiderKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("usages-reader");
        outsiderKey = BackendHarness.createUserWithKey("usages-outsider");
        SerializedProject p = new SerializedProject();
        p.projectKey = "USAGES";
        p.name = "USAGES";
        p.permissions.add(BackendHarness.item("usages-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        for (String ds : new String[] {"a", "b", "c"}) {
            // Datasets are created first so the recipes saved afterwards can refer to them.
            assertEquals(200, call("POST", P + "datasets/managed", adminKey(), "{\"name\":\"" + ds + "\",\"creationSettings\":{\"inlineDataset\":true}}").status());
        }
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            ManagedFolder mf = new ManagedFolder();
            mf.projectKey = "USAGES";
            mf.id = "f1";
            mf.name = "files";
            SpringUtils.getBean(ManagedFolderDAO.class).save(mf);
            recipe("copy_ab", "sync", "a", "b");
            recipe("copy_bc", "sync", "b", "c");
            recipe("from_folder", "python", "f1", "c");
            // The analysis is written as raw JSON at its storage path; the qualified name
            // "USAGES.b" is what makes it a usage of b.
            t.writeObject("projects/USAGES/analysis/an1/core_params.json", Map.of("name", "on b", "inputDatasetSmartName", "USAGES.b"));
            t.commit("Usages flow");
        }
    }

    static void recipe(String name, String type, String in, String out) {
        // Builds a recipe with one main input and one main output ref; values are concatenated, so
        // they must not contain quotes.
        SerializedRecipe r = JSON.parse("{\"type\":\"" + type + "\",\"inputs\":{\"main\":{\"items\":[{\"ref\":\"" + in
                + "\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"" + out + "\"}]}}}", SerializedRecipe.class);
        r.projectKey = "USAGES";
        r.name = name;
        SpringUtils.getBean(RecipesDAO.class).save(r, null);
    }

    static String usages(String path, String key) throws Exception {
        BackendHarness.Response r = call("GET", P + path, key, null);
        // The body is the assertion message so a failure shows the server's error.
        assertEquals(200, r.status(), r.body());
        return r.body();
    }

    @Test
    void aDatasetIsUsedByTheRecipesReadingAndWritingItAndByItsAnalyses() throws Exception {
        // b is read by copy_bc, written by copy_ab and analysed by an1; the expected order is
        // inputs, then outputs, then analyses.
        assertEquals("[{\"type\":\"RECIPE_INPUT\",\"objectProjectKey\":\"USAGES\",\"objectId\":\"copy_bc\"},"
                + "{\"type\":\"RECIPE_OUTPUT\",\"objectProjectKey\":\"USAGES\",\"objectId\":\"copy_ab\"},"
                + "{\"type\":\"ANALYSIS\",\"objectProjectKey\":\"USAGES\",\"objectId\":\"an1\"}]", usages("datasets/b/usages", readerKey));
    }

    @Test
    void aFolderIsUsedByTheRecipeReadingIt() throws Exception {
        // f1 appears only as the input of from_folder.
        assertEquals("[{\"type\":\"RECIPE_INPUT\",\"objectProjectKey\":\"USAGES\",\"objectId\":\"from_folder\"}]", usages("managedfolders/f1/usages", readerKey));
    }

    @Test
    void unknownObjectsAreNotFound() throws Exception {
        // All five object kinds share the same "<kind>/<id>/usages" shape; "nope" exists for none
        // of them, and the kind is the failure message.
        for (String kind : new String[] {"datasets", "managedfolders", "savedmodels", "modelevaluationstores", "streamingendpoints"}) {
            assertEquals(404, call("GET", P + kind + "/nope/usages", adminKey(), null).status(), kind);
        }
    }

    @Test
    void usagesNeedReadAccessAndPluginUsagesTheProjectAdmin() throws Exception {
        // The outsider has no grant at all; the reader holds READ_CONF yet is still refused plugin
        // usages.
        assertEquals(403, call("GET", P + "datasets/b/usages", outsiderKey, null).status());
        assertEquals(403, call("GET", P + "plugins/usages", readerKey, null).status());
    }

    @Test
    void noPluginIsUsedWhileNoneIsInstalled() throws Exception {
        // With no plugin installed, the admin gets an empty array rather than an error.
        assertEquals("[]", usages("plugins/usages", adminKey()));
    }
}
