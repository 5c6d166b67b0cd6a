/*
 * Exercises the public metadata, schema and AI-description endpoints for datasets of project
 * DSMETA against a running backend and PostgreSQL database. start() creates one PostgreSQL-backed
 * dataset "customers" that the metadata, schema and rules tests all share. The metadata test
 * expects no tags yet, and the schema test rewrites that same dataset's columns. The LLM test
 * points the general settings at a local python3 process, creates a files dataset "visits", and
 * ends by clearing the LLM id, which changes the settings later code sees.
 */
package com.daltetra.dip.server.api.datasets;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.server.api.datasets.DatasetsTestEnv.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonObject;

class PublicAPIDatasetsMetadataControllerTest {
    /**
     * Base path of the dataset endpoints; each test appends a dataset name and sub-resource.
     */
    static final String D = "/publicapi/projects/DSMETA/datasets/";
    /**
     * Static so stop() can destroy the process even when the test that started it failed; it stays
     * null if that test never ran.
     */
    static Process llmProvider;

    @BeforeAll
    static void start() throws Exception {
        DatasetsTestEnv.start();
        DatasetsTestEnv.project("DSMETA");
        // Drops any table left by an earlier run on the same database, so the table comment and
        // rows checked below come from this run only.
        DatasetsTestEnv.pgExec("DROP TABLE IF EXISTS \"dsmeta_customers\"");
        ok(call("POST", D, adminKey(), DatasetsTestEnv.pgDataset("DSMETA", "customers", "dsmeta_customers")));
    }

    @AfterAll
    static void stop() {
        if (llmProvider != null) llmProvider.destroy();
    }

    @Test
    void editsMetadataAndCommentsTheTable() throws Exception {
        // The reader key may read metadata; the tags are empty only while no earlier PUT on this
        // dataset has added any.
        JsonObject m = ok(call("GET", D + "customers/metadata", DatasetsTestEnv.readerKey, null)).json();
        assertEquals(0, m.getAsJsonArray("tags").size());
        // "crm" is sent twice to check that tags are de-duplicated (asserted just below), and
        // checklists is given because the rules test shows a body without it is refused with 400.
        ok(call("PUT", D + "customers/metadata", adminKey(), "{\"description\":\"People who buy\",\"tags\":[\"crm\",\"crm\"],\"checklists\":{},\"custom\":{\"owner\":\"sales\"}}"));
        m = ok(call("GET", D + "customers/metadata", adminKey(), null)).json();
        assertEquals("People who buy", m.get("description").getAsString());
        assertEquals("[\"crm\"]", m.getAsJsonArray("tags").toString());
        assertEquals("sales", m.getAsJsonObject("custom").get("owner").getAsString());
        // Saving the description also sets the PostgreSQL table comment, read back from pg_class
        // through obj_description.
        assertEquals("People who buy", DatasetsTestEnv.pgRows("SELECT obj_description('dsmeta_customers'::regclass, 'pg_class')").get(0));
    }

    @Test
    void editsTheSchemaFixingDuplicateNames() throws Exception {
        // Both columns are named "id"; the server keeps the first and renames the second to
        // "id_1", reporting the rename in the response body.
        String r = ok(call("PUT", D + "customers/schema", adminKey(),
                "{\"columns\":[{\"name\":\"id\",\"type\":\"bigint\"},{\"name\":\"id\",\"type\":\"string\"}]}")).body();
        assertTrue(r.contains("renamed to 'id_1'"), r);
        JsonObject schema = ok(call("GET", D + "customers/schema", DatasetsTestEnv.readerKey, null)).json();
        assertEquals("id_1", schema.getAsJsonArray("columns").get(1).getAsJsonObject().get("name").getAsString());
        // A schema written through the API is flagged as modified by the user.
        assertTrue(schema.get("userModified").getAsBoolean());
    }

    @Test
    void generatesAndSavesDescriptionsThroughTheConfiguredLLM() throws Exception {
        llmProvider = new ProcessBuilder("python3", new File("../stubs/llm_provider.py").getAbsolutePath(), "--port", "0", "--models", "describer-1")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Port 0 lets the process choose a free port; it prints a first line whose second
        // space-separated token is that port, and readLine blocks until it appears.
        String port = new BufferedReader(new InputStreamReader(llmProvider.getInputStream(), StandardCharsets.UTF_8)).readLine().split(" ")[1];
        // Settings are changed inside a write transaction with an empty auth context, and only the
        // commit makes them visible to the endpoint called next.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
            GeneralSettingsDAO.GeneralSettings gs = dao.read();
            // The base URL ends in /v1, the path prefix the configured client is pointed at on the
            // local process.
            gs.generativeAISettings.openAICompatibleBaseURL = "http://localhost:" + port + "/v1";
            gs.generativeAISettings.aiExplanationsLLMId = "openai:describer-1";
            dao.save(gs);
            t.commit("LLM settings");
        }
        ok(call("POST", D, adminKey(), DatasetsTestEnv.filesDataset("DSMETA", "visits", "/visits")));
        // saveDescription=true makes the endpoint persist the dataset description and column
        // comments as well as return them, which the next assertions check.
        JsonObject d = ok(call("POST", D + "visits/generate-ai-description?saveDescription=true", adminKey(), null)).json();
        // The stand-in answers with lines of the prompt, which describes the dataset and its columns
        assertTrue(d.get("description").getAsString().contains("visits"), d.toString());
        assertTrue(d.getAsJsonObject("schema").has("city"), d.toString());
        JsonObject saved = ok(call("GET", D + "visits", adminKey(), null)).json();
        assertEquals(d.get("description").getAsString(), saved.get("description").getAsString());
        // The generated text for "city" must equal the comment of the third column (index 2) of
        // the saved schema, so the dataset's column order matters here.
        assertEquals(d.getAsJsonObject("schema").get("city").getAsString(),
                saved.getAsJsonObject("schema").getAsJsonArray("columns").get(2).getAsJsonObject().get("comment").getAsString());
        // Without an LLM, the generation fails with its reason and saves nothing
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
            GeneralSettingsDAO.GeneralSettings gs = dao.read();
            // Only the LLM id is cleared; the base URL stays, so the failure comes from the
            // missing model choice.
            gs.generativeAISettings.aiExplanationsLLMId = null;
            dao.save(gs);
            t.commit("No LLM");
        }
        // The status is not checked, only that the body carries the reason.
        String failed = call("POST", D + "visits/generate-ai-description", adminKey(), null).body();
        assertTrue(failed.contains("No LLM is configured"), failed);
    }

    @Test
    void rules() throws Exception {
        // 403: the reader reads, may not write metadata or schema, nor save generated descriptions
        assertEquals(403, call("PUT", D + "customers/metadata", DatasetsTestEnv.readerKey, "{\"tags\":[],\"checklists\":{},\"custom\":{}}").status());
        assertEquals(403, call("PUT", D + "customers/schema", DatasetsTestEnv.readerKey, "{\"columns\":[]}").status());
        // Saving a generated description counts as a write, so the reader is refused before any
        // LLM call.
        assertEquals(403, call("POST", D + "customers/generate-ai-description?saveDescription=true", DatasetsTestEnv.readerKey, null).status());
        // 400: missing parts of the metadata, a column without name or with an unknown type
        assertEquals(400, call("PUT", D + "customers/metadata", adminKey(), "{\"tags\":[],\"custom\":{}}").status());
        assertEquals(400, call("PUT", D + "customers/schema", adminKey(), "{\"columns\":[{\"type\":\"string\"}]}").status());
        assertEquals(400, call("PUT", D + "customers/schema", adminKey(), "{\"columns\":[{\"name\":\"x\",\"type\":\"blob\"}]}").status());
        // A schema body without a "columns" array.
        assertEquals(400, call("PUT", D + "customers/schema", adminKey(), "{}").status());
        // 404: no such dataset
        assertEquals(404, call("GET", D + "missing/metadata", adminKey(), null).status());
        assertEquals(404, call("GET", D + "missing/schema", adminKey(), null).status());
    }
}
