/*
 * Tests the flow endpoints of project FLOW, whose flow is dataset a, sync recipe r1 and dataset b,
 * as the graph assertions show. The tests cover reading the graph, the schema propagation tool in
 * its step-by-step and one-shot forms, and flow documentation. Documentation is built from the
 * default template, from an uploaded docx, and from a docx stored in a managed folder. Long
 * actions answer with a future: waitFor takes its inline result when the job has already ended, or
 * else blocks on FutureService for the final one. Documentation takes two calls. The first returns
 * an exportId, and a download of generated/{exportId} then returns the docx, which text extracts
 * with Apache POI so its wording can be asserted.
 */
package com.daltetra.dip.server.api.projects;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.server.api.projects.FlowTestProject.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

class PublicAPIFlowControllerTest {
    /**
     * The prefix ends in a slash so sub-paths such as graph or tools/ are appended directly.
     */
    static final String F = "/publicapi/projects/FLOW/flow/";

    @BeforeAll
    static void start() throws Exception {
        FlowTestProject.create("FLOW");
    }

    /** Waits for the future the call started, unless it was done when answered. */
    static String waitFor(BackendHarness.Response r) throws Exception {
        JsonObject fr = ok(r).json();
        // When alive is false the job finished before the response, so the result is read straight
        // from it. If the result field is absent, String.valueOf gives "null" rather than
        // throwing.
        if (!fr.get("alive").getAsBoolean()) return String.valueOf(fr.get("result"));
        // Otherwise it blocks on the job id and serialises the final result, so both branches
        // return JSON text.
        return JSON.json(SpringUtils.getBean(FutureService.class).waitForFinalResponse(fr.get("jobId").getAsString()).result);
    }

    /**
     * Returns the raw schema JSON of b, which is searched for the column name after propagation.
     */
    static String columnsOfB() throws Exception {
        return ok(call("GET", "/publicapi/projects/FLOW/datasets/b/schema", adminKey(), null)).body();
    }

    @Test
    void graph() throws Exception {
        JsonObject g = ok(call("GET", F + "graph", adminKey(), null)).json();
        assertTrue(g.getAsJsonArray("datasets").toString().contains("\"b\""));
        JsonObject r1 = g.getAsJsonObject("nodes").getAsJsonObject("r1");
        assertEquals("RUNNABLE_RECIPE", r1.get("type").getAsString());
        assertEquals("[\"a\"]", r1.get("predecessors").toString());
        assertEquals("[\"b\"]", r1.get("successors").toString());
    }

    @Test
    void propagateSchemaToolThenAutomatically() throws Exception {
        // Creating the tool returns its id as the plain response body, not as a JSON object.
        String id = ok(call("POST", F + "tools/?type=PROPAGATE_SCHEMA", adminKey(), "{\"datasetName\":\"a\"}")).body();
        // The update runs the tool's analysis as a future. It is awaited so that the state read
        // next already holds r1's NEEDS_UPDATE.
        waitFor(call("POST", F + "tools/" + id + "/update", adminKey(), "{}"));
        JsonObject nodes = ok(call("GET", F + "tools/" + id + "/state", adminKey(), "{}")).json().getAsJsonObject("nodes");
        assertEquals("NEEDS_UPDATE", nodes.getAsJsonObject("r1").get("state").getAsString());
        // Marking r1 as updated moves the pending work one step down the flow, so its output b now
        // needs a rebuild.
        nodes = ok(call("PUT", F + "tools/" + id + "/action", adminKey(), "{\"type\":\"MARK_RECIPE_AS_OK\",\"name\":\"r1\",\"updated\":true}"))
                .json().getAsJsonObject("nodes");
        assertEquals("NEEDS_REBUILD", nodes.getAsJsonObject("b").get("state").getAsString());
        // Stopping drops the tool, which is why its state is 404 on the next line.
        ok(call("POST", F + "tools/" + id + "/stop", adminKey(), null));
        assertEquals(404, call("GET", F + "tools/" + id + "/state", adminKey(), "{}").status());

        // The one-shot endpoint copies a's schema down the flow and, with autoRebuild, starts the
        // rebuild that its messages report.
        String messages = waitFor(call("POST", F + "tools/propagate-schema/a", adminKey(), "{\"autoRebuild\":true}"));
        assertTrue(columnsOfB().contains("\"y\""), columnsOfB());
        assertTrue(messages.contains("Rebuild started"), messages);
    }

    static String text(byte[] docx) throws Exception {
        // The extractor is closed by try-with-resources, and that also closes the document it
        // wraps.
        try (XWPFWordExtractor x = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(docx)))) {
            return x.getText();
        }
    }

    @Test
    void documentationFromDefaultAndUploadedTemplates() throws Exception {
        String exportId = ok(call("POST", F + "documentation/generate", adminKey(), null)).json().get("exportId").getAsString();
        String text = text(BackendHarness.download(F + "documentation/generated/" + exportId, adminKey()));
        // The default template writes one tab-separated row per recipe: name, type, input and
        // output, here r1, sync, a and b.
        assertTrue(text.contains("Flow documentation: Flow of FLOW") && text.contains("r1\tsync\ta\tb"), text);

        ByteArrayOutputStream template = new ByteArrayOutputStream();
        try (XWPFDocument d = new XWPFDocument()) {
            // The placeholders are filled from the project and flow, so with one recipe the text
            // reads "Key FLOW, 1 recipe".
            d.createParagraph().createRun().setText("Key {{project.key}}, {{flow.recipesCount}} recipe");
            d.write(template);
        }
        exportId = ok(BackendHarness.callMultipart(F + "documentation/generate-with-template", adminKey(), "t.docx", template.toByteArray()))
                .json().get("exportId").getAsString();
        assertEquals("Key FLOW, 1 recipe", text(BackendHarness.download(F + "documentation/generated/" + exportId, adminKey())).trim());
    }

    @Test
    void documentationFromTemplateInAManagedFolder() throws Exception {
        // A filesystem connection rooted in a fresh temp directory gives the managed folder
        // somewhere to store the template.
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"flow-files\",\"type\":\"Filesystem\",\"params\":{\"root\":\""
                + Files.createTempDirectory("flow-files") + "\"}}"));
        String folder = ok(call("POST", "/publicapi/projects/FLOW/managedfolders/", adminKey(), "{\"name\":\"templates\",\"params\":{\"connection\":\"flow-files\"}}"))
                .json().get("id").getAsString();
        // The template comes from the test classpath and is expected to render the same title as
        // the default export.
        byte[] template = getClass().getResourceAsStream("/graphicsexport/flow-documentation-template.docx").readAllBytes();
        ok(BackendHarness.callMultipart("/publicapi/projects/FLOW/managedfolders/" + folder + "/contents/tpl/flow.docx", adminKey(), "flow.docx", template));
        // folderId and path point at the docx just uploaded to tpl/flow.docx in that folder.
        String exportId = ok(call("POST", F + "documentation/generate-with-template-in-folder?folderId=" + folder + "&path=tpl/flow.docx", adminKey(), null))
                .json().get("exportId").getAsString();
        assertTrue(text(BackendHarness.download(F + "documentation/generated/" + exportId, adminKey())).contains("Flow documentation: Flow of FLOW"));
    }

    @Test
    void rules() throws Exception {
        // An unknown exportId gives 404, and an unknown tool type gives 400.
        assertEquals(404, call("GET", F + "documentation/generated/nope", adminKey(), null).status());
        assertEquals(400, call("POST", F + "tools/?type=NOPE", adminKey(), "{}").status());
        // A reader may view the graph but gets 403 on an action that changes the flow.
        assertEquals(200, call("GET", F + "graph", FlowTestProject.readerKey, null).status());
        assertEquals(403, call("POST", F + "tools/propagate-schema/a", FlowTestProject.readerKey, "{}").status());
    }
}
