package com.daltetra.dip.nodeclients;

import java.io.IOException;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

/**
 * Calls the deployer of another node (the REMOTE deployer of the general settings) for a user of
 * this one, with the API key of the settings.
 */
public abstract class AbstractDeployerClientProxyUser extends NodeHTTPClient {
    protected final AuthCtx user;
    protected final String prefix;

    /** How an update of a deployment is asked for: wait for its end, or answer its task at once. */
    public static class DeploymentUpdateRequest {
        public boolean synchronous;
        public String updateMode;
    }

    protected AbstractDeployerClientProxyUser(GeneralSettingsDAO.DeployerRef ref, AuthCtx user, String prefix) {
        super(ref.nodeUrl, ref.apiKey);
        this.user = user;
        this.prefix = prefix;
    }

    protected JsonObject getDeploymentSettings(String deploymentId) throws IOException {
        return getJSON(prefix + "/deployments/" + deploymentId + "/settings", JsonObject.class);
    }

    protected void saveDeploymentSettings(String deploymentId, JsonObject settings) throws IOException {
        send("PUT", prefix + "/deployments/" + deploymentId + "/settings", settings);
    }

    /** Points the deployment at another version of its published item. */
    public abstract void switchVersion(String deploymentId, String versionId) throws IOException;

    public InfoMessage.InfoMessages getGovernanceStatus(String deploymentId, String versionId) throws IOException {
        return getJSON(prefix + "/deployments/" + deploymentId + "/governance-status?" + versionParam() + "=" + versionId, InfoMessage.InfoMessages.class);
    }

    /** The name of the version parameter of the governance status. */
    protected abstract String versionParam();

    /** Runs the update on the remote deployer and answers its ended task. */
    protected String updateDeploymentSync(String deploymentId, String query) throws IOException {
        DeploymentUpdateRequest dur = new DeploymentUpdateRequest();
        dur.synchronous = true;
        return send("POST", prefix + "/deployments/" + deploymentId + "/actions/update" + query, dur);
    }
}
