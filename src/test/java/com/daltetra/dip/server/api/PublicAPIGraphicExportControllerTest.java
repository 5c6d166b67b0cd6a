/*
 * Exercises the public graphics export endpoints for a dashboard, the project flow and a wiki
 * article against one backend started per class, with the renderer command pointed at a Python
 * script under the stubs directory. Each test that exports first calls settings(true), and the
 * after-each hook turns the feature off again, so any test that skips that call sees the feature
 * disabled. Exported documents come back as the response body and are checked by searching their
 * text for expected markers rather than by parsing them.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

class PublicAPIGraphicExportControllerTest {
    /**
     * Prefix for every export path; the GEXP project it names is created once in start().
     */
    static final String P = "/publicapi/projects/GEXP/";

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        SerializedProject p = new SerializedProject();
        p.projectKey = "GEXP";
        p.name = "Export project";
        BackendHarness.createProject(p);
    }

    /**
     * Sets the enabled flag and the renderer command in one write transaction, so neither takes
     * effect before commit; try-with-resources closes the transaction even when save throws. The
     * script path is resolved from the working directory, so the tests need a stubs directory
     * beside it.
     */
    static void settings(boolean enabled) {
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
            GeneralSettingsDAO.GeneralSettings gs = dao.read();
            gs.graphicsExportsEnabled = enabled;
            gs.graphicsExportsRendererCommand = "python3 " + new File("../stubs/render_stub.py").getAbsolutePath();
            dao.save(gs);
            t.commit("Graphics exports");
        }
    }

    /**
     * Runs after every test, so the disabled-feature check in refusedWhenDisabledAndBadRequests
     * does not depend on which test ran before it.
     */
    @AfterEach
    void off() {
        settings(false);
    }

    static BackendHarness.Response export(String path, String body) throws Exception {
        return call("POST", P + path, adminKey(), body);
    }

    @Test
    void dashboardAsPdf() throws Exception {
        settings(true);
        // Two pages: the first holds one text tile and the second only a title, which is why the
        // PDF must report /Count 2.
        String id = call("POST", P + "dashboards/", adminKey(), "{\"name\":\"Quarterly (EU)\",\"pages\":[{\"grid\":{\"tiles\":"
                + "[{\"tileType\":\"TEXT\",\"text\":\"Revenue is up\"}]}},{\"title\":\"Details\"}]}").json().get("id").getAsString();
        BackendHarness.Response r = export("dashboards/" + id + "/actions/export", "{\"fileType\":\"PDF\",\"filtersBySlide\":[\"region = EU\"]}");
        assertEquals(201, r.status(), r.body());
        String pdf = r.body();
        assertTrue(pdf.startsWith("%PDF-") && pdf.trim().endsWith("%%EOF"));
        // Parentheses are escaped inside PDF string literals, so the title "Quarterly (EU)" must
        // appear as (Quarterly \(EU\)), and each filter is printed as "Filters: " plus the filter
        // text.
        assertTrue(pdf.contains("/Title (Quarterly \\(EU\\))") && pdf.contains("(Revenue is up)") && pdf.contains("(Filters: region = EU)"), pdf);
        assertTrue(pdf.contains("/Count 2") && pdf.contains("/MediaBox [0 0 842 595]"));
        // The export working directory for this project under DIP_HOME must exist and be empty
        // once the call returns; list() returns null for a missing directory, which would fail
        // here with an exception.
        assertEquals(0, new File(System.getenv("DIP_HOME"), "graphics-exports/GEXP").list().length);
    }

    @Test
    void flowAsPng() throws Exception {
        settings(true);
        // A CUSTOM paper size carries explicit width and height, here 300 by 200.
        BackendHarness.Response r = export("flow/actions/export", "{\"fileType\":\"PNG\",\"paperSize\":\"CUSTOM\",\"width\":300,\"height\":200}");
        assertEquals(201, r.status(), r.body());
        // Checks the start of the image, its header chunk and a text chunk whose title is "Flow of
        // " followed by the project name.
        assertTrue(r.body().startsWith("\uFFFDPNG") && r.body().contains("IHDR\0\0\1,") && r.body().contains("Title\0Flow of Export project"));
    }

    @Test
    void wikiArticleWithChildrenAsPdf() throws Exception {
        settings(true);
        call("POST", P + "wiki/", adminKey(), "{\"projectKey\":\"GEXP\",\"name\":\"Home\"}");
        call("POST", P + "wiki/", adminKey(), "{\"projectKey\":\"GEXP\",\"name\":\"Sales\",\"parent\":\"Home\"}");
        String pdf = export("wiki/Home/actions/export", "{\"exportChildren\":true}").body();
        // With exportChildren the child article Sales is included in the parent's PDF; the page
        // box uses the dashboard's two dimensions in swapped order.
        assertTrue(pdf.contains("/Title (Home)") && pdf.contains("(Sales)") && pdf.contains("/MediaBox [0 0 595 842]"), pdf);
    }

    @Test
    void refusedWhenDisabledAndBadRequests() throws Exception {
        // With the feature off, the refusal comes back as a JSON string message in the body.
        assertEquals("\"The graphics export feature is not installed on the instance.\"", export("flow/actions/export", "{}").body());
        settings(true);
        // An unknown file type, CUSTOM paper without a width and height, and an unknown dashboard
        // id are each refused with their own status.
        assertEquals(400, export("flow/actions/export", "{\"fileType\":\"GIF\"}").status());
        assertEquals(400, export("flow/actions/export", "{\"paperSize\":\"CUSTOM\"}").status());
        assertEquals(404, export("dashboards/nope/actions/export", "{}").status());
    }
}
