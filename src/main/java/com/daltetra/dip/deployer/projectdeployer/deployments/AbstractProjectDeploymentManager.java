/*
 * Per-node deploy steps over HTTP, called once for each automation node of an infra. deployOnNode
 * first asks whether the target project exists. It then either creates the project from the bundle
 * archive, or imports the bundle if it is missing and activates it, appending a line to the shared
 * report after each step. The read helpers getProjectOrNull and getActiveBundleIdOrNull are also
 * used by status checks.
 */
package com.daltetra.dip.deployer.projectdeployer.deployments;

import java.io.File;

import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.nodeclients.NodeHTTPClient;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Puts a bundle of a project deployment onto an automation node, through the node's public API: a
 * new project from the bundle when the node has none of that key, else the bundle imported (unless
 * it already is) and activated.
 */
public abstract class AbstractProjectDeploymentManager {
    /**
     * Report of one update. Besides the generic report content, it records the bundle and the
     * project key the update was for.
     */
    public static class ProjectDeploymentReport extends DeploymentReport {
        public String bundleId;
        public String deployedProjectKey;
    }

    static JsonObject getProjectOrNull(NodeHTTPClient client, String projectKey) throws Exception {
        try {
            return client.getJSON("/publicapi/projects/" + projectKey, JsonObject.class);
        } catch (NodeHTTPClient.NodeCallException e) {
            // Only a 404 means the project is absent. Any other failed status is rethrown to the
            // caller.
            if (e.status == 404) return null;
            throw e;
        }
    }

    static String getActiveBundleIdOrNull(NodeHTTPClient client, String projectKey) throws Exception {
        JsonArray bundles = client.getJSON("/publicapi/projects/" + projectKey + "/bundles/imported", JsonObject.class).getAsJsonArray("bundles");
        for (JsonElement b : bundles) {
            JsonObject o = b.getAsJsonObject();
            // Returns the first bundle marked active. Entries without an active field count as
            // inactive, and if none is active the result is null.
            if (o.has("active") && o.get("active").getAsBoolean()) return o.get("bundleId").getAsString();
        }
        return null;
    }

    private static boolean hasBundle(NodeHTTPClient client, String projectKey, String bundleId) throws Exception {
        JsonArray bundles = client.getJSON("/publicapi/projects/" + projectKey + "/bundles/imported", JsonObject.class).getAsJsonArray("bundles");
        for (JsonElement b : bundles) {
            // Compares bundle ids exactly, case included.
            if (bundleId.equals(b.getAsJsonObject().get("bundleId").getAsString())) return true;
        }
        return false;
    }

    static void deployOnNode(AbstractProjectDeploymentInfra.AutomationNode node, AbstractProjectDeployment d, AbstractProjectDeploymentInfra infra,
                             File archive, ProjectDeploymentReport report) throws Exception {
        String key = d.getDeployedProjectKey();
        // The client is closed when this method leaves, whether by return or by exception.
        try (NodeHTTPClient client = new NodeHTTPClient(node.url, node.apiKey)) {
            if (getProjectOrNull(client, key) == null) {
                String q = "?projectKey=" + key + "&permissionsPropagationPolicy=" + infra.permissionsPropagationPolicy
                        + (d.projectFolderId == null ? "" : "&projectFolderId=" + d.projectFolderId);
                // Creates the project straight from the archive. This path returns early and makes
                // no separate activation call.
                client.postFile("/publicapi/projectsFromBundle/" + q, archive);
                report.withInfo(String.format("Created project %s from bundle %s on node %s", key, d.bundleId, node.url));
                return;
            }
            // Skipped when the bundle is already imported, so re-running an update activates the
            // bundle without uploading it again.
            if (!hasBundle(client, key, d.bundleId)) {
                client.postFile("/publicapi/projects/" + key + "/bundles/imported/actions/importFromStream?allowProjectKeyMismatch=true", archive);
                report.withInfo(String.format("Imported bundle %s in project %s on node %s", d.bundleId, key, node.url));
            }
            JsonObject fr = client.postJSON("/publicapi/projects/" + key + "/bundles/imported/" + d.bundleId + "/actions/activate", "{}", JsonObject.class);
            // Success is recognised only by a result object in the response. A missing or
            // non-object result throws, with the response's error element as JSON, and that ends
            // the update for this node and any later node.
            JsonObject result = fr.has("result") && fr.get("result").isJsonObject() ? fr.getAsJsonObject("result") : null;
            if (result == null) {
                throw new IllegalStateException("Activation of bundle " + d.bundleId + " on node " + node.url + " failed: " + JSON.json(fr.get("error")));
            }
            report.withInfo(String.format("Activated bundle %s in project %s on node %s", d.bundleId, key, node.url));
        }
    }
}
