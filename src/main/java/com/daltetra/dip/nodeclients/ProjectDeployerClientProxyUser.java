/*
 * Calls the project deployer API of another node under /publicapi/project-deployer, using the HTTP
 * helpers and the deployment calls inherited from AbstractDeployerClientProxyUser. It uploads
 * bundles, moves a deployment to another bundle by rewriting its settings, and starts a deployment
 * update whose report comes back inside a FutureResponse.
 */
package com.daltetra.dip.nodeclients;

import java.io.File;
import java.io.IOException;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.projectdeployer.deployments.AbstractProjectDeploymentManager;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * The project deployer of another node.
 */
public class ProjectDeployerClientProxyUser extends AbstractDeployerClientProxyUser {
    public ProjectDeployerClientProxyUser(GeneralSettingsDAO.DeployerRef ref, AuthCtx user) {
        super(ref, user);
    }

    @Override
    protected String prefix() {
        return "/publicapi/project-deployer";
    }

    public PublishedPackageInfo publishBundle(String publishedProjectKey, File bundleFile) throws IOException {
        // A null key adds no projectKey parameter at all; any other key is passed through enc
        // before it goes into the query.
        String q = publishedProjectKey == null ? "" : "?projectKey=" + enc(publishedProjectKey);
        return JSON.parse(postFile(prefix() + "/projects/bundles" + q, bundleFile), PublishedPackageInfo.class);
    }

    @Override
    public void switchVersion(String deploymentId, String bundleId) throws IOException {
        // Read, change, write: the full settings object is fetched, only bundleId is replaced, and
        // the whole object is saved back, so every other setting keeps its value.
        JsonObject settings = getDeploymentSettingsJSON(deploymentId);
        settings.addProperty("bundleId", bundleId);
        saveDeploymentSettings(deploymentId, settings);
    }

    @Override
    protected String versionParam() {
        // bundleId names the version of a project deployment, the same field that switchVersion
        // rewrites.
        return "bundleId";
    }

    public FutureResponse<AbstractProjectDeploymentManager.ProjectDeploymentReport> updateDeployment(String deploymentId) throws IOException {
        // The update is sent with an empty body; the anonymous TypeToken keeps the generic type,
        // so Gson builds ProjectDeploymentReport objects instead of plain maps.
        return JSON.parse(updateDeploymentSync(deploymentId, ""),
                new TypeToken<FutureResponse<AbstractProjectDeploymentManager.ProjectDeploymentReport>>() {});
    }
}
