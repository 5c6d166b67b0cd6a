/*
 * Helpers shared by the bundle tests, which set up projects, users and config files inside the
 * server process rather than over HTTP. Config files are written and read through the server's
 * transaction service from its Spring context, each write committed in its own transaction.
 * exportBundle is the one helper that goes through the public API: it builds a bundle and then
 * downloads its archive, which zipEntries can list.
 */
package com.daltetra.dip.server.api.projects;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Projects and config files made in-process for the bundle tests (there is no project API yet). */
class BundlesTestProjects {
    /**
     * Delegates to the harness so that callers only need this class for their static imports.
     */
    static SerializedProject.PermissionItem item(String user, ProjectLevelPrivilegeType type) {
        return BackendHarness.item(user, type);
    }

    /**
     * The varargs items are added to the project's permission list in the order given.
     */
    static void createProject(String key, String name, String owner, SerializedProject.PermissionItem... items) {
        SerializedProject p = new SerializedProject();
        p.projectKey = key;
        p.name = name;
        p.owner = owner;
        p.permissions.addAll(List.of(items));
        BackendHarness.createProject(p);
    }

    /** Writes a JSON file of the config store (e.g. "projects/KEY/datasets/d.json"). */
    static void writeConfig(String path, String json) {
        // The write runs under the DSSAuthCtx.newNone() context, and the commit below makes the
        // file visible to later reads.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            t.writeObject(path, JsonParser.parseString(json));
            t.commit("Test file " + path);
        }
    }

    static JsonObject readConfig(String path) {
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            // The creation tests expect null for a path that holds no file, for example after
            // bundle activation removes a file.
            return t.readObjectUnsafe(path, JsonObject.class);
        }
    }

    /** A user in a group that may create projects, with a personal key. */
    static String createProjectCreatorWithKey(String login) throws Exception {
        // The group is created first because the user refers to it by name, and both are committed
        // together.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            UsersDAO.Group g = new UsersDAO.Group();
            g.name = login + "-group";
            g.mayCreateProjects = true;
            SpringUtils.getBean(UsersDAO.class).createGroup(g);
            UsersDAO.User u = new UsersDAO.User();
            u.login = login;
            u.groups.add(g.name);
            SpringUtils.getBean(UsersDAO.class).createUser(u);
            t.commit("Test creator " + login);
        }
        // The key is requested only after the commit, so the user already exists when the API
        // makes the key for it.
        return call("POST", "/publicapi/admin/personal-api-keys/", adminKey(), "{\"user\":\"" + login + "\"}").json().get("key").getAsString();
    }

    /** Makes the bundle through the API and answers its archive. */
    static byte[] exportBundle(String projectKey, String bundleId) throws Exception {
        // The PUT builds the bundle, and its status is checked before the download because a
        // failed build leaves no archive to fetch.
        BackendHarness.Response r = call("PUT", "/publicapi/projects/" + projectKey + "/bundles/exported/" + bundleId, adminKey(), null);
        assertEquals(200, r.status(), r.body());
        return BackendHarness.download("/publicapi/projects/" + projectKey + "/bundles/exported/" + bundleId + "/archive", adminKey());
    }

    static List<String> zipEntries(byte[] zip) throws Exception {
        List<String> ret = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            // Only entry names are collected, in archive order; entry contents are not read.
            for (var e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) ret.add(e.getName());
        }
        return ret;
    }
}
