/*
 * Builds a test project with a small flow, where two managed Filesystem datasets are joined by a
 * sync recipe, together with one reader user shared by all such projects. create starts the
 * harness and makes the project through it. It then saves both datasets and the recipe in a single
 * write transaction, so they appear together on commit. Callers pass a different key for each
 * project.
 */
package com.daltetra.dip.server.api.projects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

/** A project with the flow a (x, y) -> sync recipe r1 -> b (x), readable by the user flow-reader. */
class FlowTestProject {
    /**
     * Shared by every project made here. It is set once, on the first create, and flow-reader is
     * added as READ_CONF to each new project.
     */
    static String readerKey;

    /**
     * Synchronized so that concurrent callers cannot both see a null key and create flow-reader
     * twice.
     */
    static synchronized void create(String key) throws Exception {
        BackendHarness.start();
        if (readerKey == null) readerKey = BackendHarness.createUserWithKey("flow-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = key;
        p.name = "Flow of " + key;
        p.permissions.add(BackendHarness.item("flow-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            dataset(key, "a", "x", "y");
            dataset(key, "b", "x");
            SerializedRecipe r = new SerializedRecipe();
            r.projectKey = key;
            r.name = "r1";
            r.type = "sync";
            // The input and output of the recipe both use the "main" role, with a single item each
            // that refers to dataset a and dataset b respectively.
            r.inputs.put("main", new SerializedRecipe.InputRole());
            r.inputs.get("main").items.add(new SerializedRecipe.RecipeInput());
            r.inputs.get("main").items.get(0).ref = "a";
            r.outputs.put("main", new SerializedRecipe.OutputRole());
            r.outputs.get("main").items.add(new SerializedRecipe.RecipeOutput());
            r.outputs.get("main").items.get(0).ref = "b";
            SpringUtils.getBean(RecipesDAO.class).save(r, "");
            // Datasets and recipe are committed together, so the flow is never visible half built.
            t.commit("Test flow " + key);
        }
    }

    private static void dataset(String key, String name, String... columns) {
        SerializedDataset sd = new SerializedDataset();
        sd.projectKey = key;
        sd.name = name;
        sd.type = "Filesystem";
        sd.managed = true;
        Schema s = new Schema();
        // Every column is typed STRING, so a has columns x and y and b has column x, all strings.
        s.columns = List.of(columns).stream().map(c -> new SchemaColumn(c, SchemaColumn.Type.STRING)).toList();
        sd.setSchema(s);
        SpringUtils.getBean(DatasetsDAO.class).save(sd);
    }

    /**
     * Same check as in the other tests: status 200 with the body as the failure message, returning
     * the response for chaining.
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }
}
