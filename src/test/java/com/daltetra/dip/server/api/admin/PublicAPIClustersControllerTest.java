/*
 * Drives the admin clusters routes through BackendHarness.call against one started backend, both
 * with the admin key and with an ordinary user's key. createStartStatusStop takes a single cluster
 * through its whole life: create, check status, start, run kubectl and pod clean-up while it runs,
 * stop, rename and change owner, then delete. rightsOnClusters checks which calls an ordinary user
 * is refused, which unknown ids give 404, and how stop behaves on a cluster that is not running.
 * The start method must run first, because it starts the harness, calls the shared useStubs helper
 * and creates the user key that both tests use.
 */
package com.daltetra.dip.server.api.admin;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.google.gson.JsonObject;

class PublicAPIClustersControllerTest {
    /**
     * Ends with a slash so that ids and sub-paths can be appended directly, as in C + id +
     * "/status".
     */
    static final String C = "/publicapi/admin/clusters/";
    static String userKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        PublicAPIContainersControllerTest.useStubs(List.of(), null);
        userKey = BackendHarness.createUserWithKey("cluster_user");
    }

    @Test
    void createStartStatusStop() throws Exception {
        // The id is derived from the name, and the next assertion expects "ml cluster" to become
        // "ml_cluster".
        JsonObject created = call("POST", C, adminKey(), "{\"name\":\"ml cluster\",\"type\":\"eks\",\"params\":{\"nodes\":3}}").json();
        String id = created.get("id").getAsString();
        assertEquals("ml_cluster", id);
        assertEquals("MANUAL", created.getAsJsonObject("origin").get("type").getAsString());
        // A cluster that has just been created reports NONE, because nothing has started it yet.
        assertEquals("NONE", call("GET", C + id + "/status", adminKey(), null).json().get("state").getAsString());

        assertEquals(id, call("POST", C + id + "/actions/start", adminKey(), null).json().get("id").getAsString());
        JsonObject status = call("GET", C + id + "/status", adminKey(), null).json();
        assertEquals("RUNNING", status.get("state").getAsString());
        // kubeConfigPath is present only while the cluster runs, and it must name a file that
        // exists.
        assertTrue(new File(status.get("kubeConfigPath").getAsString()).isFile());
        // The list body holds every cluster, so the regex keeps only the first state that follows
        // this cluster's id; if the id were missing, replaceAll would return the whole body and
        // the assertion would fail.
        assertEquals("RUNNING", call("GET", C, adminKey(), null).body().replaceAll("(?s).*\"id\":\"ml_cluster\".*?\"state\":\"(\\w+)\".*", "$1"));

        // args is a single string; the single quotes keep "dip ns" as one namespace, and the
        // expected output echoes it back that way.
        JsonObject kubectl = call("POST", C + id + "/k8s/actions/run-kubectl", adminKey(), "{\"args\":\"get pods -n 'dip ns'\"}").json();
        assertEquals(0, kubectl.get("returnValue").getAsInt(), kubectl.toString());
        assertTrue(kubectl.get("output").getAsString().startsWith("No resources found in dip ns namespace."));
        // With no pods at all, delete-finished reports success and an empty deleted list.
        JsonObject deleted = call("POST", C + id + "/k8s/pods/actions/delete-finished", adminKey(), null).json();
        assertTrue(deleted.get("success").getAsBoolean() && deleted.getAsJsonArray("deleted").isEmpty(), deleted.toString());

        call("POST", C + id + "/actions/stop?terminate=false", adminKey(), null);
        status = call("GET", C + id + "/status", adminKey(), null).json();
        assertEquals("STOPPED", status.get("state").getAsString());
        assertTrue(!status.has("kubeConfigPath"));
        // The cluster still exists but is stopped, so kubectl is refused with 400 rather than 404.
        assertEquals(400, call("POST", C + id + "/k8s/actions/run-kubectl", adminKey(), "{\"args\":\"get pods\"}").status());

        // The owner change is what lets userKey read the cluster on the next line;
        // rightsOnClusters shows that same read is 403 on a cluster the user does not own.
        call("PUT", C + id, adminKey(), "{\"name\":\"renamed\",\"owner\":\"cluster_user\"}");
        assertEquals("renamed", call("GET", C + id, userKey, null).json().getAsJsonObject("cluster").get("name").getAsString());
        assertEquals(200, call("DELETE", C + id, adminKey(), null).status());
        assertEquals(404, call("GET", C + id, adminKey(), null).status());
    }

    @Test
    void rightsOnClusters() throws Exception {
        // An ordinary user can neither create nor list clusters.
        assertEquals(403, call("POST", C, userKey, "{\"name\":\"mine\"}").status());
        assertEquals(403, call("GET", C, userKey, null).status());
        String id = call("POST", C, adminKey(), "{\"name\":\"admins only\"}").json().get("id").getAsString();
        assertEquals(403, call("GET", C + id, userKey, null).status());
        assertEquals(403, call("POST", C + id + "/actions/start", userKey, null).status());
        // The same paths with the admin key separate a 404 for an unknown id from the 403 given
        // for missing rights.
        assertEquals(404, call("GET", C + "nosuch", adminKey(), null).status());
        assertEquals(404, call("POST", C + "nosuch/actions/start", adminKey(), null).status());
        // A stop of a cluster that is not running fails, unless forced
        assertEquals("null", call("POST", C + id + "/actions/stop", adminKey(), null).body());
        // With forceStop=true the same stop succeeds and returns the cluster id.
        assertEquals(id, call("POST", C + id + "/actions/stop?forceStop=true", adminKey(), null).json().get("id").getAsString());
    }
}
