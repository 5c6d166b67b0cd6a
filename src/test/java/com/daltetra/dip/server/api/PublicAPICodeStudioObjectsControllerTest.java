/*
 * Runs the project code-studio endpoints: creating, starting, stopping and deleting studios,
 * syncing the project library in and out, and the owner and creation rules. Setup points
 * containers at a stubbed Kubernetes config, saves a template for the cs_coders group, and creates
 * an owner in that group, a coder outside it and a reader in another group. It then creates the
 * CSTUDIO project with matching rights and one library file. A studio has to be created, its
 * template built and the studio restarted before files can be pushed into its workspace and pulled
 * back.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.admin.PublicAPICodeStudioTemplatesControllerTest;
import com.daltetra.dip.server.api.admin.PublicAPIContainersControllerTest;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

class PublicAPICodeStudioObjectsControllerTest {
    static final String P = "/publicapi/projects/CSTUDIO/code-studios/";
    static String owner, coder, reader;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // Containers run on the stub runtime configured as Kubernetes, with "k8s" as the default,
        // so building and starting work without a real cluster.
        PublicAPIContainersControllerTest.useStubs(List.of(PublicAPIContainersControllerTest.config("k8s",
                ContainerExecRuntimeConfig.Container.KUBERNETES, null)), "k8s");
        // The vscode template is limited to cs_coders, so only the owner, who is in that group,
        // may create studios from it.
        PublicAPICodeStudioTemplatesControllerTest.saveTemplate("vscode", "cs_coders");
        owner = PublicAPIContainersControllerTest.createUserInGroup("cs_owner", "cs_coders");
        coder = BackendHarness.createUserWithKey("cs_coder");
        reader = PublicAPIContainersControllerTest.createUserInGroup("cs_reader", "cs_readers");
        SerializedProject p = new SerializedProject();
        p.projectKey = "CSTUDIO";
        p.name = "Code studio project";
        p.permissions.add(BackendHarness.item("cs_owner", Privileges.ProjectLevelPrivilegeType.WRITE_CONF));
        p.permissions.add(BackendHarness.item("cs_coder", Privileges.ProjectLevelPrivilegeType.WRITE_CONF));
        p.permissions.add(BackendHarness.item("cs_reader", Privileges.ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            // This library file is what a push copies into the studio workspace and what a pull
            // later overwrites.
            t.writeString("projects/CSTUDIO/lib/python/util.py", "def f():\n    return 1\n");
            t.commit("Library");
        }
    }

    /**
     * Creates a studio as the owner from the vscode template and returns its id.
     */
    static String create(String name) throws Exception {
        JsonObject r = call("POST", P, owner, "{\"name\":\"" + name + "\",\"templateId\":\"vscode\"}").json();
        return r.getAsJsonObject("codeStudio").get("id").getAsString();
    }

    static String state(String id) throws Exception {
        return call("GET", P + id + "/status", owner, null).json().get("state").getAsString();
    }

    @Test
    void startPushPullStop() throws Exception {
        JsonObject created = call("POST", P, owner, "{\"name\":\"Editor\",\"templateId\":\"vscode\"}").json();
        // Creation succeeds before the template is built, with only a warning in messages.
        assertTrue(created.get("messages").toString().contains("Template not built"));
        String id = created.getAsJsonObject("codeStudio").get("id").getAsString();
        PublicAPIContainersControllerTest.waitFuture(call("POST", "/publicapi/admin/code-studios/vscode/build", adminKey(), null).json());
        assertEquals("STOPPED", state(id));
        // A push is refused with 400 while the studio is stopped.
        assertEquals(400, call("GET", P + id + "/push/project_lib_versioned", owner, null).status());

        JsonObject fr = PublicAPIContainersControllerTest.waitFuture(call("POST", P + id + "/restart", owner, null).json());
        assertEquals("RUNNING", fr.getAsJsonObject("result").getAsJsonObject("state").get("state").getAsString(), fr.toString());
        assertEquals("dip-code-studio-vscode:r1", call("GET", P + id + "/status", owner, null).json().get("image").getAsString());

        // The push reports the one library file, relative to the library root.
        assertEquals("[\"python/util.py\"]", call("GET", P + id + "/push/project_lib_versioned", owner, null).json().get("pushed").toString());
        // The workspace is a plain directory under DIP_HOME, so files written here stand for edits
        // made inside the studio.
        File ws = new File(System.getenv("DIP_HOME"), "code-studios/CSTUDIO/" + id + "/project_lib_versioned");
        Files.writeString(new File(ws, "python/util.py").toPath(), "def f():\n    return 2\n");
        Files.writeString(new File(ws, "python/new.py").toPath(), "X = 1\n");
        JsonObject conflicts = call("GET", P + id + "/conflicts/project_lib_versioned", owner, null).json();
        // Both the edited and the new file show up as changed in the studio, in sorted order.
        assertEquals("[\"python/new.py\",\"python/util.py\"]", conflicts.getAsJsonObject("zones").getAsJsonObject("project_lib_versioned").get("changedInCodeStudio").toString());
        // Nothing changed on the project side, so there is no conflict and the pull can apply both
        // files.
        assertTrue(!conflicts.get("hasConflicts").getAsBoolean());
        assertEquals(200, call("GET", P + id + "/pull/project_lib_versioned", owner, null).status());
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            assertEquals("def f():\n    return 2\n", t.readStringUnsafe("projects/CSTUDIO/lib/python/util.py"));
            assertEquals("X = 1\n", t.readStringUnsafe("projects/CSTUDIO/lib/python/new.py"));
        }
        // An unknown sync zone gives 400.
        assertEquals(400, call("GET", P + id + "/pull/no_such_zone", owner, null).status());

        // Stopping runs as a job and its result reports STOPPED; after deletion the studio gives
        // 404.
        fr = PublicAPIContainersControllerTest.waitFuture(call("POST", P + id + "/stop", owner, null).json());
        assertEquals("STOPPED", fr.getAsJsonObject("result").get("state").getAsString());
        assertEquals(200, call("DELETE", P + id, owner, null).status());
        assertEquals(404, call("GET", P + id, owner, null).status());
    }

    @Test
    void pullKeepsFilesChangedInTheProjectOnly() throws Exception {
        // A second template, vscode2, is built here so the studio can start without relying on the
        // other test's build.
        PublicAPICodeStudioTemplatesControllerTest.saveTemplate("vscode2", "cs_coders");
        PublicAPIContainersControllerTest.waitFuture(call("POST", "/publicapi/admin/code-studios/vscode2/build", adminKey(), null).json());
        String id = call("POST", P, owner, "{\"name\":\"Kept\",\"templateId\":\"vscode2\"}").json().getAsJsonObject("codeStudio").get("id").getAsString();
        PublicAPIContainersControllerTest.waitFuture(call("POST", P + id + "/restart", owner, null).json());
        assertEquals(200, call("GET", P + id + "/push/project_lib_versioned", owner, null).status());
        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        // The library is edited in the project after the push, while the studio copy stays
        // unchanged.
        try (RWTransaction t = ts.beginWriteAsLoggedInUser(null)) {
            t.writeString("projects/CSTUDIO/lib/python/util.py", "def f():\n    return 3\n");
            t.commit("Project-side edit");
        }
        // Pulling a file changed only in the project keeps the project's version 3 rather than
        // bringing back the studio copy.
        assertEquals(200, call("GET", P + id + "/pull/project_lib_versioned", owner, null).status());
        try (Transaction t = ts.beginRead()) {
            assertEquals("def f():\n    return 3\n", t.readStringUnsafe("projects/CSTUDIO/lib/python/util.py"));
        }
    }

    @Test
    void ownerRules() throws Exception {
        String id = create("Owned");
        // The coder sees the studio in the list but may not open, restart or hand it over; only
        // its owner may.
        assertTrue(call("GET", P, coder, null).body().contains("\"id\":\"" + id + "\""));
        assertEquals(403, call("GET", P + id, coder, null).status());
        assertEquals(403, call("POST", P + id + "/restart", coder, null).status());
        assertEquals(403, call("POST", P + id + "/change-owner?newOwner=cs_coder", coder, null).status());
        // Handing a studio to a login that does not exist gives 400.
        assertEquals(400, call("POST", P + id + "/change-owner?newOwner=nobody", owner, null).status());
        assertEquals("cs_coder", call("POST", P + id + "/change-owner?newOwner=cs_coder", owner, null).json().get("owner").getAsString());
        assertEquals(200, call("GET", P + id, coder, null).status());
        // After the handover the new owner may open the studio and the previous owner may not.
        assertEquals(403, call("GET", P + id, owner, null).status());
        assertEquals(404, call("GET", P + "nosuch", owner, null).status());
        // an owner who may only read the project may not pull into it
        assertEquals("cs_reader", call("POST", P + id + "/change-owner?newOwner=cs_reader", coder, null).json().get("owner").getAsString());
        // The reader, now owner, has only READ_CONF on the project, so the pull is refused even
        // though ownership is there.
        assertEquals(403, call("GET", P + id + "/pull/project_lib_versioned", reader, null).status());
    }

    @Test
    void creationRules() throws Exception {
        // the template is for cs_coders only; a global key has no user to own the studio
        assertEquals(403, call("POST", P, coder, "{\"name\":\"x\",\"templateId\":\"vscode\"}").status());
        assertEquals(500, call("POST", P, adminKey(), "{\"name\":\"x\",\"templateId\":\"vscode\"}").status());
        // A request without a name gives 400.
        assertEquals(400, call("POST", P, owner, "{\"templateId\":\"vscode\"}").status());
    }
}
