/*
 * Checks that the feature-group listing returns only datasets flagged as feature groups, and only
 * in projects the caller can read. The setup creates two users, then a project FS1 that grants
 * READ_CONF to one of them, then a dataset stored straight into the configuration. The test flags
 * that dataset through the public dataset endpoint and then queries the listing as each user.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.server.api.PublicAPIAppsControllerTest.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIFeatureStoreControllerTest {
    /**
     * API keys of the two users, set once in start and shared by the test.
     */
    static String readerKey, otherKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("fs-reader");
        otherKey = BackendHarness.createUserWithKey("fs-other");
        SerializedProject p = new SerializedProject();
        p.projectKey = "FS1";
        p.permissions.add(BackendHarness.item("fs-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        // Writes the dataset definition as JSON under the project's datasets path and commits it,
        // so the dataset exists before the test reads it over the API.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            t.writeObject("projects/FS1/datasets/cust.json", JsonParser.parseString("{\"projectKey\":\"FS1\",\"name\":\"cust\",\"type\":\"Filesystem\"}"));
            t.commit("Test datasets");
        }
    }

    @Test
    void listsTheDatasetsFlaggedAsFeatureGroupsInTheProjectsTheCallerReads() throws Exception {
        String d = "/publicapi/projects/FS1/datasets/cust";
        // The full definition is fetched and only featureGroup is added before the PUT, so the
        // dataset's other fields are sent back unchanged.
        JsonObject ds = ok(call("GET", d, adminKey(), null)).json();
        ds.addProperty("featureGroup", true);
        ok(call("PUT", d, adminKey(), ds.toString()));

        // The reader gets just projectKey and name for each group; the other user has no privilege
        // on FS1 and gets an empty array.
        assertEquals("[{\"projectKey\":\"FS1\",\"name\":\"cust\"}]", ok(call("GET", "/publicapi/feature-store/feature-groups", readerKey, null)).body());
        assertEquals("[]", ok(call("GET", "/publicapi/feature-store/feature-groups", otherKey, null)).body());
    }
}
