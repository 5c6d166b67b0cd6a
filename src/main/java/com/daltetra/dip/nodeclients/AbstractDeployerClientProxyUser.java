package com.daltetra.dip.nodeclients;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.google.gson.JsonObject;

/**
 * A client of a remote deployer node, used on behalf of a user of this node: calls carry the API key
 * of the deployer settings and name the user, whom the deployer then acts for.
 */
public abstract class AbstractDeployerClientProxyUser extends NodeHTTPClient {
    protected final GeneralSettingsDAO.DeployerRef ref;
    protected final AuthCtx user;

    /** How an update of a deployment is asked for: wait for its end, or answer its task at once. */
    public static class DeploymentUpdateRequest {
        public boolean synchronous;
        public String updateMode;
    }

    protected AbstractDeployerClientProxyUser(GeneralSettingsDAO.DeployerRef ref, AuthCtx user) {
        super(ref.nodeUrl, ref.apiKey);
        this.ref = ref;
        this.user = user;
    }

    @Override
    protected HttpRequest.Builder request(String path) {
        HttpRequest.Builder b = super.request(path);
        if (user != null && user.getAssociatedDSSUser() != null) b.header(MetaAuthService.PROXY_USER_HEADER, user.getAssociatedDSSUser());
        return b;
    }

    /** The deployer's routes: {@code /publicapi/api-deployer} or {@code /publicapi/project-deployer}. */
    protected abstract String prefix();

    /** The name of the version parameter of the governance status. */
    protected abstract String versionParam();

    /** Points the deployment at another version of its published item. */
    public abstract void switchVersion(String deploymentId, String versionId) throws IOException;

    protected JsonObject getDeploymentSettingsJSON(String deploymentId) throws IOException {
        return getJSON(prefix() + "/deployments/" + enc(deploymentId) + "/settings", JsonObject.class);
    }

    protected void saveDeploymentSettings(String deploymentId, JsonObject settings) throws IOException {
        send("PUT", prefix() + "/deployments/" + enc(deploymentId) + "/settings", settings);
    }

    public InfoMessage.InfoMessages getGovernanceStatus(String deploymentId, String versionId) throws IOException {
        return getJSON(prefix() + "/deployments/" + enc(deploymentId) + "/governance-status?" + versionParam() + "=" + enc(versionId),
                InfoMessage.InfoMessages.class);
    }

    /** Runs the update on the remote deployer and answers its ended task. */
    protected String updateDeploymentSync(String deploymentId, String query) throws IOException {
        DeploymentUpdateRequest dur = new DeploymentUpdateRequest();
        dur.synchronous = true;
        return send("POST", prefix() + "/deployments/" + enc(deploymentId) + "/actions/update" + query, dur);
    }

    protected static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
