/*
 * Drives the public datasets REST endpoints of one project through BackendHarness.call, covering
 * create, read, update, tag and foreign listing, deletion with its data, managed creation,
 * templates and the refused requests. The setup runs once for the whole class: it starts the
 * environment and then makes two projects, DSCRUD under test and DSCRUDSHARE as the owner of a
 * dataset shared into DSCRUD. All tests share that server state, so each uses its own dataset
 * names; a repeated name would fail, since a second POST of an existing dataset answers 400.
 */
package com.daltetra.dip.server.api.datasets;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.server.api.datasets.DatasetsTestEnv.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIDatasetsCRUDControllerTest {
    /**
     * Dataset names are appended to this base, and list queries go straight after its trailing
     * slash, as in D + "?tags=sales".
     */
    static final String D = "/publicapi/projects/DSCRUD/datasets/";

    @BeforeAll
    static void start() throws Exception {
        // The environment must be started before any project is made in it.
        DatasetsTestEnv.start();
        DatasetsTestEnv.project("DSCRUD");
        DatasetsTestEnv.project("DSCRUDSHARE");
    }

    @Test
    void createsGetsSavesListsAndDeletesAFilesDatasetWithItsData() throws Exception {
        ok(call("POST", D, adminKey(), DatasetsTestEnv.filesDataset("DSCRUD", "orders", "/orders")));
        File folder = new File(DatasetsTestEnv.filesRoot, "DSCRUD/orders");
        assertTrue(folder.isDirectory(), "the post-creation step makes the dataset's folder");
        // A data file is written so that the later delete with dropData has something to remove,
        // which the last assertion checks.
        Files.writeString(new File(folder, "part.csv").toPath(), "id,name,city\n1,a,b\n");

        // The reader key may GET a dataset even though the rules test shows it may not create,
        // save or delete one.
        JsonObject got = ok(call("GET", D + "orders", DatasetsTestEnv.readerKey, null)).json();
        assertEquals("Filesystem", got.get("type").getAsString());
        // The fetched definition is edited and sent back whole, so the PUT body names the same
        // dataset as the URL, which the rules test shows is required.
        got.addProperty("description", "All orders");
        got.getAsJsonArray("tags").add("sales");
        ok(call("PUT", D + "orders", adminKey(), got.toString()));
        assertEquals("All orders", ok(call("GET", D + "orders", adminKey(), null)).json().get("description").getAsString());

        // Only "orders" carries the "sales" tag here, so the filter yields exactly one dataset and
        // an unused tag yields none.
        assertEquals(1, JsonParser.parseString(ok(call("GET", D + "?tags=sales", adminKey(), null)).body()).getAsJsonArray().size());
        assertEquals(0, JsonParser.parseString(ok(call("GET", D + "?tags=other", adminKey(), null)).body()).getAsJsonArray().size());

        // With dropData=true the stored files go with the definition: afterwards the GET is 404
        // and part.csv is gone.
        ok(call("DELETE", D + "orders?dropData=true", adminKey(), null));
        assertEquals(404, call("GET", D + "orders", adminKey(), null).status());
        assertFalse(new File(folder, "part.csv").exists());
    }

    @Test
    void createsAPostgreSQLDatasetWhoseTableIsMadeThenDropped() throws Exception {
        // The table is dropped first so the creation starts from no table, whatever the database
        // already holds.
        DatasetsTestEnv.pgExec("DROP TABLE IF EXISTS \"dscrud_people\"");
        ok(call("POST", D, adminKey(), DatasetsTestEnv.pgDataset("DSCRUD", "people", "dscrud_people")));
        // The information_schema query gives one row per table of that name, so 1 means it was
        // created and 0 later means it was dropped.
        assertEquals(1, DatasetsTestEnv.pgRows("SELECT 1 FROM information_schema.tables WHERE table_name = 'dscrud_people'").size());
        ok(call("DELETE", D + "people?dropData=true", adminKey(), null));
        assertEquals(0, DatasetsTestEnv.pgRows("SELECT 1 FROM information_schema.tables WHERE table_name = 'dscrud_people'").size());
    }

    @Test
    void managedCreationPicksTheStorageOfTheConnection() throws Exception {
        // The managed endpoint takes only a name and creation settings, and the dataset type comes
        // from the connection ds-pg.
        JsonObject sd = ok(call("POST", D + "managed", adminKey(), "{\"name\":\"managed_pg\",\"creationSettings\":{\"connectionId\":\"ds-pg\"}}")).json();
        assertEquals("PostgreSQL", sd.get("type").getAsString());
        // The table parameter keeps the ${projectKey} placeholder rather than a resolved project
        // key.
        assertEquals("${projectKey}_managed_pg", sd.getAsJsonObject("params").get("table").getAsString());
        // With inlineDataset and no connection the dataset becomes an UploadedFiles one.
        JsonObject inline = ok(call("POST", D + "managed", adminKey(), "{\"name\":\"managed_inline\",\"creationSettings\":{\"inlineDataset\":true}}")).json();
        assertEquals("UploadedFiles", inline.get("type").getAsString());
    }

    @Test
    void foreignListingAddsTheDatasetsSharedToTheProject() throws Exception {
        ok(call("POST", "/publicapi/projects/DSCRUDSHARE/datasets/", adminKey(), DatasetsTestEnv.filesDataset("DSCRUDSHARE", "shared", "/shared")));
        // The sharing is set through the services inside a write transaction, committed at the end
        // of the block, instead of through the API.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            SerializedProject p = SpringUtils.getBean(ProjectsService.class).getMandatoryUnsafe("DSCRUDSHARE");
            // The rule exposes the dataset "shared" of DSCRUDSHARE to the target project DSCRUD.
            ExposedObject eo = new ExposedObject();
            eo.type = ITaggingService.TaggableType.DATASET;
            eo.localName = "shared";
            ExposedObject.Rule rule = new ExposedObject.Rule();
            rule.targetProject = "DSCRUD";
            eo.rules.add(rule);
            p.exposedObjects.objects.add(eo);
            SpringUtils.getBean(ProjectsService.class).save(p, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY);
            t.commit("Share");
        }
        ok(call("POST", D, adminKey(), DatasetsTestEnv.filesDataset("DSCRUD", "local_one", "/local_one")));
        // foreign=true lists the local dataset together with the shared one, while the plain
        // listing below leaves the shared one out.
        String foreign = ok(call("GET", D + "?foreign=true", adminKey(), null)).body();
        assertTrue(foreign.contains("\"shared\"") && foreign.contains("\"local_one\""), foreign);
        assertFalse(ok(call("GET", D, adminKey(), null)).body().contains("\"shared\""));
    }

    @Test
    void templatesNeedNoCaller() throws Exception {
        // A null key sends the request with no caller at all, and the templates are still served.
        JsonObject t = ok(call("GET", D + "templates", null, null)).json();
        assertEquals("\t", t.getAsJsonObject("csvFormat").get("separator").getAsString());
        assertTrue(t.getAsJsonObject("dataset").has("partitioning"));
    }

    @Test
    void rules() throws Exception {
        // 403: the reader may not create or delete
        assertEquals(403, call("POST", D, DatasetsTestEnv.readerKey, DatasetsTestEnv.filesDataset("DSCRUD", "nope", "/nope")).status());
        // 400: missing fields, a project key other than the URL's, an invalid name, a dataset that exists
        assertEquals(400, call("POST", D, adminKey(), "{\"projectKey\":\"DSCRUD\",\"type\":\"Filesystem\"}").status());
        // The body names project OTHER while the URL names DSCRUD.
        assertEquals(400, call("POST", D, adminKey(), DatasetsTestEnv.filesDataset("OTHER", "x", "/x")).status());
        assertEquals(400, call("POST", D, adminKey(), DatasetsTestEnv.filesDataset("DSCRUD", "bad name", "/x")).status());
        ok(call("POST", D, adminKey(), DatasetsTestEnv.filesDataset("DSCRUD", "twice", "/twice")));
        // Creating the same name again is refused with 400.
        assertEquals(400, call("POST", D, adminKey(), DatasetsTestEnv.filesDataset("DSCRUD", "twice", "/twice")).status());
        // Settings with neither a connectionId nor inlineDataset give managed creation no storage
        // to pick, so it is refused.
        assertEquals(400, call("POST", D + "managed", adminKey(), "{\"name\":\"m\",\"creationSettings\":{}}").status());
        // The PUT saves the dataset of the URL: a body naming another dataset is refused
        assertEquals(400, call("PUT", D + "twice", adminKey(), DatasetsTestEnv.filesDataset("DSCRUD", "other", "/twice")).status());
        // Even with a body that matches the URL, the reader gets 403 on save.
        assertEquals(403, call("PUT", D + "twice", DatasetsTestEnv.readerKey, DatasetsTestEnv.filesDataset("DSCRUD", "twice", "/twice")).status());
        assertEquals(403, call("DELETE", D + "twice", DatasetsTestEnv.readerKey, null).status());
        // 404: no such dataset, no such project
        assertEquals(404, call("GET", D + "missing", adminKey(), null).status());
        assertEquals(404, call("DELETE", D + "missing", adminKey(), null).status());
        // An unknown project in the URL gives 404 before any dataset is looked at.
        assertEquals(404, call("GET", "/publicapi/projects/NOPE/datasets/", adminKey(), null).status());
    }
}
