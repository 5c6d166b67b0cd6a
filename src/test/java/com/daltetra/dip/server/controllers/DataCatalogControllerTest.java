/*
 * Checks that catalog search and listing return only objects the caller may read. start makes two
 * projects that each hold a dataset quarterly_sales, and grants cat-reader read on CATA only. In
 * CATA it also saves a recipe, dashboard, article and saved model in one transaction. It then
 * flushes the catalog so these become searchable. search and ids turn a response into a set of hit
 * ids, so tests can compare whole result sets.
 */
package com.daltetra.dip.server.controllers;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class DataCatalogControllerTest {
    /**
     * Key of cat-reader, who may read CATA only.
     */
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("cat-reader");
        for (String key : new String[] {"CATA", "CATB"}) {
            SerializedProject p = new SerializedProject();
            p.projectKey = key;
            p.name = key + " project";
            if (key.equals("CATA")) {
                SerializedProject.PermissionItem reader = BackendHarness.item("cat-reader", ProjectLevelPrivilegeType.READ_CONF);
                // Dashboard read is added to the same item so the reader can see board1.
                reader.privileges.add(ProjectLevelPrivilegeType.READ_DASHBOARDS);
                p.permissions.add(reader);
                p.permissionsVersion = SerializedProject.PermissionsVersion.LEGACY;
            }
            BackendHarness.createProject(p);
        }
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            for (String key : new String[] {"CATA", "CATB"}) {
                // The same name, tag and column sit in both projects, so any CATB hit for the
                // reader would show CATB results are not being filtered out.
                SerializedDataset sd = JSON.parse("{\"type\":\"PostgreSQL\",\"params\":{\"table\":\"t\"},\"tags\":[\"finance\"],"
                        + "\"schema\":{\"columns\":[{\"name\":\"revenue_eur\",\"type\":\"double\"}]}}", SerializedDataset.class);
                sd.projectKey = key;
                sd.name = "quarterly_sales";
                SpringUtils.getBean(DatasetsDAO.class).save(sd);
            }
            SerializedRecipe r = JSON.parse("{\"type\":\"sync\",\"inputs\":{\"main\":{\"items\":[{\"ref\":\"quarterly_sales\"}]}},\"outputs\":{}}", SerializedRecipe.class);
            r.projectKey = "CATA";
            r.name = "compute_sales";
            SpringUtils.getBean(RecipesDAO.class).save(r);
            // Marked listed; list-dashboards later returns it to the reader.
            Dashboard d = JSON.parse("{\"name\":\"Sales board\",\"listed\":true,\"pages\":[{\"grid\":{\"tiles\":[{\"tileType\":\"TEXT\"}]}}]}", Dashboard.class);
            d.projectKey = "CATA";
            d.id = "board1";
            SpringUtils.getBean(DashboardsService.class).save(d, false);
            Article a = new Article();
            a.projectKey = "CATA";
            a.id = "art1";
            a.name = "Sales glossary";
            SpringUtils.getBean(ArticlesDAO.class).save(a);
            SavedModel sm = JSON.parse("{\"name\":\"sales_forecast\",\"savedModelType\":\"DSS_MANAGED\"}", SavedModel.class);
            sm.projectKey = "CATA";
            sm.id = "sm1";
            SpringUtils.getBean(SavedModelsDAO.class).save(sm);
            // One commit covers all five saves in CATA.
            t.commit("catalog test objects");
        }
        // The flush is needed before the saved objects can be found; a plain reader may call it.
        assertEquals(200, call("POST", "/api/catalog/flush", readerKey, null).status());
    }

    /**
     * Query and facets are URL-encoded; facets is a JSON object, and {} applies no facet.
     */
    static JsonObject search(String key, String query, String facets) throws Exception {
        BackendHarness.Response r = call("GET", "/api/catalog/search?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&facets=" + URLEncoder.encode(facets, StandardCharsets.UTF_8), key, null);
        assertEquals(200, r.status(), r.body());
        return r.json();
    }

    /**
     * Hit ids come from _id under hits.hits; objects take the form project.TYPE.id. with a
     * trailing dot.
     */
    static Set<String> ids(JsonObject result) {
        Set<String> ret = new HashSet<>();
        result.getAsJsonObject("hits").getAsJsonArray("hits").forEach(h -> ret.add(h.getAsJsonObject().get("_id").getAsString()));
        return ret;
    }

    @Test
    void searchFindsWhatTheCallerMayReadByNameColumnTagAndSynonym() throws Exception {
        JsonObject reader = search(readerKey, "sales", "{}");
        // All five CATA objects match "sales" by name, and nothing from CATB is returned to the
        // reader.
        assertEquals(Set.of("CATA.DATASET.quarterly_sales.", "CATA.RECIPE.compute_sales.", "CATA.SAVED_MODEL.sm1.", "CATA.ARTICLE.art1.",
                "CATA.DASHBOARD.board1."), ids(reader));
        assertTrue(reader.toString().contains("quarterly_<em>sales</em>"), reader.toString());
        assertTrue(ids(search(adminKey(), "sales", "{}")).contains("CATB.DATASET.quarterly_sales."));
        // Scope dss-column limits results to column hits, whose ids take the form
        // project.dataset.column.
        assertEquals(Set.of("CATA.quarterly_sales.revenue_eur."), ids(search(readerKey, "revenue_eur", "{\"scope\":[\"dss-column\"]}")));
        // An empty query with a tag facet returns only the tagged dataset the reader may see.
        JsonObject tagged = search(readerKey, "", "{\"tag.raw\":[\"finance\"]}");
        assertEquals(Set.of("CATA.DATASET.quarterly_sales."), ids(tagged));
        assertEquals(1, tagged.getAsJsonObject("aggregations").getAsJsonObject("_type").get("doc_count").getAsInt(), tagged.toString());
        // the dataset's PostgreSQL type is indexed with its synonyms
        assertEquals(Set.of("CATA.DATASET.quarterly_sales."), ids(search(readerKey, "pgsql", "{}")));
    }

    @Test
    void changesAreSearchableAfterAFlush() throws Exception {
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            Article a = new Article();
            a.projectKey = "CATA";
            a.id = "art2";
            a.name = "Churn glossary";
            SpringUtils.getBean(ArticlesDAO.class).save(a);
            t.commit("new article");
        }
        // The article saved after start's flush is found only after this new flush.
        assertEquals(200, call("POST", "/api/catalog/flush", readerKey, null).status());
        assertEquals(Set.of("CATA.ARTICLE.art2."), ids(search(readerKey, "churn", "{}")));
        // A meaning created through the public API becomes searchable under the meanings scope
        // once flushed.
        assertEquals(200, call("POST", "/publicapi/meanings/", adminKey(), "{\"id\":\"currency\",\"label\":\"Currency\",\"type\":\"PATTERN\",\"pattern\":\"[A-Z]{3}\"}").status());
        assertEquals(200, call("POST", "/api/catalog/flush", readerKey, null).status());
        assertTrue(search(readerKey, "currency", "{\"scope\":[\"meanings\"]}").toString().contains("currency"));
    }

    @Test
    void listedDashboardsAndDatasetDetails() throws Exception {
        // The dashboards list has the same hits shape as search, so ids applies.
        assertEquals(Set.of("CATA.DASHBOARD.board1."), ids(JsonParser.parseString(call("GET", "/api/catalog/list-dashboards", readerKey, null).body()).getAsJsonObject()));
        BackendHarness.Response details = call("GET", "/api/catalog/get-data-source-dataset-details?projectKey=CATA&id=quarterly_sales", readerKey, null);
        assertEquals(200, details.status());
        assertEquals("CATA project", details.json().get("projectName").getAsString());
        // The reader cannot read CATB, so dataset details answer 403 even though a dataset of that
        // name exists there.
        assertEquals(403, call("GET", "/api/catalog/get-data-source-dataset-details?projectKey=CATB&id=quarterly_sales", readerKey, null).status());
    }
}
