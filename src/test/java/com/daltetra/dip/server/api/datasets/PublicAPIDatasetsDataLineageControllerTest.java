/*
 * Checks the column lineage endpoint on a small flow built once in setup: four Filesystem datasets
 * a to d and three recipes written directly through RecipesDAO in one committed write transaction,
 * a sync from a to b, an sql_query from b to c and a python recipe from b to d. The lineage helper
 * queries as the reader, asserts that every returned relation targets the column "name", and
 * reduces the answer to a sorted set of "source->target" dataset pairs. That set lets the tests
 * compare whole answers and ignore order and repeated relations.
 */
package com.daltetra.dip.server.api.datasets;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.server.api.datasets.DatasetsTestEnv.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIDatasetsDataLineageControllerTest {
    static final String D = "/publicapi/projects/DSLINEAGE/datasets/";

    @BeforeAll
    static void start() throws Exception {
        DatasetsTestEnv.start();
        DatasetsTestEnv.project("DSLINEAGE");
        for (String ds : new String[] {"a", "b", "c", "d"}) {
            ok(call("POST", D, adminKey(), DatasetsTestEnv.filesDataset("DSLINEAGE", ds, "/" + ds)));
        }
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            recipe("copy_ab", "sync", "a", "b");
            recipe("query_bc", "sql_query", "b", "c");
            recipe("code_bd", "python", "b", "d");
            t.commit("Lineage flow");
        }
    }

    /**
     * Builds the smallest recipe JSON with one input and one output reference under "main". The
     * project key and name are set after parsing, then the recipe is saved.
     */
    static void recipe(String name, String type, String in, String out) {
        SerializedRecipe r = JSON.parse("{\"type\":\"" + type + "\",\"inputs\":{\"main\":{\"items\":[{\"ref\":\"" + in
                + "\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"" + out + "\"}]}}}", SerializedRecipe.class);
        r.projectKey = "DSLINEAGE";
        r.name = name;
        SpringUtils.getBean(RecipesDAO.class).save(r, null);
    }

    static Set<String> lineage(String query) throws Exception {
        Set<String> ret = new TreeSet<>();
        for (JsonElement e : JsonParser.parseString(ok(call("GET", D + query, DatasetsTestEnv.readerKey, null)).body()).getAsJsonArray()) {
            JsonObject rel = e.getAsJsonObject();
            assertEquals("name", rel.getAsJsonObject("target").get("columnName").getAsString());
            ret.add(rel.getAsJsonObject("source").get("datasetName").getAsString() + "->" + rel.getAsJsonObject("target").get("datasetName").getAsString());
        }
        return ret;
    }

    @Test
    void aColumnRelatesUpAndDownThroughRecipesKeepingColumns() throws Exception {
        // From b the relations reach both upstream (a->b) and downstream (b->c); no b->d relation
        // comes back although the python recipe feeds d.
        assertEquals(Set.of("a->b", "b->c"), lineage("b/column-lineage?columnName=name"));
    }

    @Test
    void maxDatasetCountLimitsTheDatasetsReached() throws Exception {
        assertEquals(Set.of("a->b", "b->c"), lineage("a/column-lineage?columnName=name"));
        // With a limit of 2 only a and b are reached, so b->c drops out, and a limit of 0 is
        // refused with 400.
        assertEquals(Set.of("a->b"), lineage("a/column-lineage?columnName=name&maxDatasetCount=2"));
        assertEquals(400, call("GET", D + "a/column-lineage?columnName=name&maxDatasetCount=0", adminKey(), null).status());
    }

    @Test
    void anUnknownDatasetOrColumnIsNotFound() throws Exception {
        assertEquals(404, call("GET", D + "nope/column-lineage?columnName=name", adminKey(), null).status());
        // A dataset that exists but has no column of that name is also 404.
        assertEquals(404, call("GET", D + "a/column-lineage?columnName=nope", adminKey(), null).status());
    }
}
