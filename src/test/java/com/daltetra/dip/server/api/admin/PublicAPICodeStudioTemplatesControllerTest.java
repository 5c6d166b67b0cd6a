/*
 * Tests the admin code-studio template routes: listing, reading, updating, building, and
 * group-based rights. saveTemplate writes a template directly through CodeStudioTemplatesService
 * inside a committed transaction, and it is public so that other tests can seed templates the same
 * way. The start method configures one KUBERNETES runtime named "k8s" with registry
 * "registry.test", and it keeps the returned directory. After a build, the test reads
 * docker/images.json from that directory to check the image's base, its no-cache flag and its
 * push.
 */
package com.daltetra.dip.server.api.admin;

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
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PublicAPICodeStudioTemplatesControllerTest {
    static final String T = "/publicapi/admin/code-studios/";
    /**
     * The directory returned by useStubs in start; saveAndBuildTemplate reads docker/images.json
     * from it.
     */
    static File state;

    /** Saves a template, as the internal routes would; users of the group may use it. */
    public static void saveTemplate(String id, String useGroup) {
        CodeStudioTemplate t = new CodeStudioTemplate();
        t.id = id;
        // This first line is replaced by the later PUT, which sends its own dockerfileLines.
        t.dockerfileLines.add("RUN pip install jupyterlab");
        // With a null group, permissions stay empty.
        if (useGroup != null) {
            CodeStudioTemplate.PermissionItem p = new CodeStudioTemplate.PermissionItem();
            p.group = useGroup;
            p.use = true;
            t.permissions.add(p);
        }
        // The save is done inside a write transaction and takes effect when the transaction is
        // committed.
        try (RWTransaction tx = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            SpringUtils.getBean(CodeStudioTemplatesService.class).save(t);
            tx.commit("Template " + id);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // The config named "k8s" is passed again as the second argument, next to its registry.test
        // registry.
        state = PublicAPIContainersControllerTest.useStubs(List.of(PublicAPIContainersControllerTest.config("k8s",
                ContainerExecRuntimeConfig.Container.KUBERNETES, "registry.test")), "k8s");
    }

    @Test
    void saveAndBuildTemplate() throws Exception {
        saveTemplate("jupyter", null);
        assertTrue(call("GET", T, adminKey(), null).body().contains("\"id\":\"jupyter\""));
        // The PUT body carries only label and dockerfileLines; the label is then read back.
        assertEquals(200, call("PUT", T + "jupyter", adminKey(), "{\"label\":\"Jupyter Lab\",\"dockerfileLines\":[\"RUN pip install pandas\"]}").status());
        assertEquals("Jupyter Lab", call("GET", T + "jupyter", adminKey(), null).json().get("label").getAsString());

        // The build reply is handed to waitFuture from the containers test, and the finished
        // future's result is read here.
        JsonObject fr = PublicAPIContainersControllerTest.waitFuture(call("POST", T + "jupyter/build?withNoCache=true", adminKey(), null).json());
        JsonObject result = fr.getAsJsonObject("result");
        // The tag follows dip-code-studio-<id>:r1.
        assertEquals("dip-code-studio-jupyter:r1", result.get("imageTag").getAsString(), fr.toString());
        JsonObject images = JsonParser.parseString(Files.readString(new File(state, "docker/images.json").toPath())).getAsJsonObject();
        JsonObject image = images.getAsJsonObject("dip-code-studio-jupyter:r1");
        // The image's base comes from registry.test, noCache reflects withNoCache=true, and a
        // second entry under the registry-prefixed tag is marked pushed.
        assertEquals("registry.test/dip-base-container-exec:latest", image.get("from").getAsString());
        assertTrue(image.get("noCache").getAsBoolean());
        assertTrue(images.getAsJsonObject("registry.test/dip-code-studio-jupyter:r1").get("pushed").getAsBoolean());
    }

    @Test
    void templateRights() throws Exception {
        saveTemplate("shared", "tpl_group");
        String member = PublicAPIContainersControllerTest.createUserInGroup("tpl_member", "tpl_group");
        String other = BackendHarness.createUserWithKey("tpl_other");
        // A user outside tpl_group gets a literally empty list, not an error.
        assertEquals("[]", call("GET", T, other, null).body());
        assertTrue(call("GET", T, member, null).body().contains("\"id\":\"shared\""));
        assertEquals(200, call("GET", T + "shared", member, null).status());
        assertEquals(403, call("GET", T + "shared", other, null).status());
        // Group members may read the template but may not update it or build it.
        assertEquals(403, call("PUT", T + "shared", member, "{}").status());
        assertEquals(403, call("POST", T + "shared/build", member, null).status());
        // Each pair is a method and a path suffix; PUT sends "{}" so the 404 comes from the
        // unknown id, not from a missing body.
        for (String[] c : new String[][] {{"GET", ""}, {"PUT", ""}, {"POST", "/build"}}) {
            assertEquals(404, call(c[0], T + "nosuch" + c[1], adminKey(), c[0].equals("PUT") ? "{}" : null).status(), c[0]);
        }
    }
}
