/*
 * Tests the Python documentation portal. start puts doc-coder in a group with mayWriteSafeCode and
 * gives it READ_CONF on DOCLIB only; doc-plain gets neither. It then writes a pricing package into
 * DOCLIB and one module into DOCHIDDEN. Tests call list-packages on a project before searching it,
 * and hits appear only after a delay, so waitForNames polls until the expected names show up.
 * Search results are filtered by the projects the caller can read.
 */
package com.daltetra.dip.server.controllers;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonArray;

/** Needs python3. */
class PythonDocPortalControllerTest {
    static final String D = "/api/docportal/";
    static String coderKey, plainKey;

    /**
     * Stores content as the file at path in the project's library, as admin, and fails the test
     * unless the call answers 200.
     */
    static void write(String project, String path, String content) throws Exception {
        BackendHarness.Response r = call("POST", "/publicapi/projects/" + project + "/libraries/contents/" + path, adminKey(), content);
        assertEquals(200, r.status(), r.body());
    }

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        coderKey = BackendHarness.createUserWithKey("doc-coder");
        plainKey = BackendHarness.createUserWithKey("doc-plain");
        // The group is created and the user edited inside one write transaction that is opened
        // with an empty auth context and ended by commit.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            UsersDAO users = SpringUtils.getBean(UsersDAO.class);
            UsersDAO.Group g = new UsersDAO.Group();
            g.name = "doc-coders";
            g.mayWriteSafeCode = true;
            users.createGroup(g);
            UsersDAO.User u = users.getOrNull("doc-coder");
            u.groups.add("doc-coders");
            users.saveUser(u);
            t.commit("Test group");
        }
        // Only DOCLIB grants doc-coder READ_CONF; DOCHIDDEN grants no one anything, so its
        // documentation must stay hidden from the coder.
        for (String key : List.of("DOCLIB", "DOCHIDDEN")) {
            SerializedProject p = new SerializedProject();
            p.projectKey = key;
            p.name = key;
            if (key.equals("DOCLIB")) {
                p.permissions.add(BackendHarness.item("doc-coder", Privileges.ProjectLevelPrivilegeType.READ_CONF));
            }
            BackendHarness.createProject(p);
        }
        write("DOCLIB", "python/pricing/__init__.py", "\"\"\"Pricing rules.\"\"\"\n");
        // rules.py holds a function and a class with a method, each with a docstring. The
        // docstrings of compute_discount and of DOCHIDDEN's hidden_markdown both contain
        // "markdown", which the search tests rely on.
        write("DOCLIB", "python/pricing/rules.py", "def compute_discount(price: float, rate: float = 0.1):\n"
                + "    \"\"\"Apply a seasonal markdown to the price.\"\"\"\n    return price * (1 - rate)\n\n"
                + "class Basket:\n    \"\"\"A basket of items.\"\"\"\n    def __init__(self, owner: str):\n        self.owner = owner\n\n"
                + "    def total(self) -> float:\n        \"\"\"Sum of the items.\"\"\"\n        return 0.0\n");
        write("DOCHIDDEN", "python/secret_tools.py", "def hidden_markdown(x: int):\n    \"\"\"Another seasonal markdown.\"\"\"\n    return x\n");
    }

    static JsonArray searchHits(String key, String query) throws Exception {
        // The query goes into the URL unencoded, so callers pass single plain words. The hit list
        // sits two levels deep, as hits.hits.
        BackendHarness.Response r = call("GET", D + "search?query=" + query, key, null);
        assertEquals(200, r.status(), r.body());
        return r.json().getAsJsonObject("hits").getAsJsonArray("hits");
    }

    /** The names of the hits. */
    static Set<String> names(JsonArray hits) {
        Set<String> ret = new TreeSet<>();
        // Each hit's _source.name is collected. The TreeSet drops duplicates, so a name found
        // twice counts once here; aFunctionIsFoundOnce checks the raw array size for that reason.
        hits.forEach(h -> ret.add(h.getAsJsonObject().getAsJsonObject("_source").get("name").getAsString()));
        return ret;
    }

    /**
     * Polls every 100 ms, up to 300 times (about 30 s), until at least n distinct names come back,
     * then returns the last set seen. A timeout therefore shows up as a failed equality in the
     * caller. For example, n = 2 keeps polling while only compute_discount is found.
     */
    static Set<String> waitForNames(String key, String query, int n) throws Exception {
        Set<String> names = names(searchHits(key, query));
        for (int i = 0; i < 300 && names.size() < n; i++) {
            Thread.sleep(100);
            names = names(searchHits(key, query));
        }
        return names;
    }

    @Test
    void documentAndSearchAProjectLibrary() throws Exception {
        BackendHarness.Response packages = call("GET", D + "list-packages?projectKey=DOCLIB&scope=project", coderKey, null);
        assertEquals(200, packages.status(), packages.body());
        // The body is exactly one name, since pricing/__init__.py makes the only package.
        assertEquals("[\"pricing\"]", packages.body());
        BackendHarness.Response doc = call("GET", D + "get-package-doc?projectKey=DOCLIB&scope=project&packageName=pricing", coderKey, null);
        assertTrue(doc.body().contains("compute_discount") && doc.body().contains("Apply a seasonal markdown"), doc.body());
        assertTrue(call("GET", D + "list-projects", coderKey, null).body().contains("DOCLIB"));

        // Admin lists DOCHIDDEN's packages so its module is documented as well; this response is
        // not checked.
        call("GET", D + "list-packages?projectKey=DOCHIDDEN&scope=project", adminKey(), null);
        assertEquals(Set.of("compute_discount", "hidden_markdown"), waitForNames(adminKey(), "markdown", 2));
        // The coder reads DOCLIB only: the other project's documentation is not found
        assertEquals(Set.of("compute_discount"), names(searchHits(coderKey, "markdown")));
        // The class is a hit of its own, under the name Basket.
        assertEquals(Set.of("Basket"), names(searchHits(coderKey, "basket")));
    }

    @Test
    void aFunctionIsFoundOnce() throws Exception {
        call("GET", D + "list-packages?projectKey=DOCLIB&scope=project", adminKey(), null);
        assertEquals(Set.of("compute_discount"), waitForNames(adminKey(), "compute_discount", 1));
        // Listing DOCLIB again must not index the function a second time. The names set would hide
        // a duplicate, so the raw hit count is checked.
        assertEquals(1, searchHits(adminKey(), "compute_discount").size());
    }

    @Test
    void codeRightsAndProjectReadRequired() throws Exception {
        BackendHarness.Response noCode = call("GET", D + "list-packages?projectKey=DOCLIB&scope=project", plainKey, null);
        // doc-plain has neither code rights nor any project permission, so both listing and
        // searching answer 403.
        assertEquals(403, noCode.status(), noCode.body());
        assertEquals(403, call("GET", D + "search?query=markdown", plainKey, null).status());
        // doc-coder has code rights but no permission on DOCHIDDEN, so listing there also answers
        // 403.
        assertEquals(403, call("GET", D + "list-packages?projectKey=DOCHIDDEN&scope=project", coderKey, null).status());
    }
}
