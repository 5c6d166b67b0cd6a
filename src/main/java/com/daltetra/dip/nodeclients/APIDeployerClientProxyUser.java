/*
 * Calls the API deployer routes of a remote node on behalf of a given user. It uses the request
 * helpers inherited from the proxy-user base and NodeHTTPClient. prefix fixes every route under
 * /publicapi/api-deployer. A version switch reads the deployment settings as raw JSON, edits them
 * and puts them back. Typed reads first initialise the classes whose static blocks register
 * polymorphic JSON types, then parse.
 */
package com.daltetra.dip.nodeclients;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.deployments.AbstractAPIServiceDeploymentManager;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.CheckInfraReadPermissionResponse;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;

/**
 * A client of the API deployer of a remote deployer node.
 */
public class APIDeployerClientProxyUser extends AbstractDeployerClientProxyUser {
    public APIDeployerClientProxyUser(GeneralSettingsDAO.DeployerRef ref, AuthCtx user) {
        super(ref, user);
    }

    /** Publishes the package archive as that version of the published service (created if needed). */
    public void publishVersion(String publishedServiceId, String version, File packageFile) throws IOException {
        // Both ids are URL-encoded with spaces as %20; postFile reads the whole archive into
        // memory and sends it as the multipart field "file".
        postFile("/publicapi/api-deployer/services/" + enc(publishedServiceId) + "/packages/" + enc(version), packageFile);
    }

    @Override
    protected String prefix() {
        return "/publicapi/api-deployer";
    }

    @Override
    protected String versionParam() {
        return "version";
    }

    /** Makes the deployment serve that version alone. */
    @Override
    public void switchVersion(String deploymentId, String version) throws IOException {
        JsonObject settings = getDeploymentSettingsJSON(deploymentId);
        // Only generationsMapping is replaced; every other setting is sent back exactly as it was
        // read.
        settings.add("generationsMapping", JSON.gson().toJsonTree(GenerationsMapping.single(version)));
        saveDeploymentSettings(deploymentId, settings);
    }

    /** The deployment's settings, its query keys decrypted. */
    public AbstractAPIServiceDeployment getDeploymentSettings(String deploymentId) throws IOException {
        // Polymorphic JSON types are registered in static initializers, as AbstractInfraBasicInfo
        // shows, so the base class is initialised before parsing.
        DKUtils.forceInit(AbstractDeployment.class);
        return JSON.parse(getDeploymentSettingsJSON(deploymentId), AbstractAPIServiceDeployment.class);
    }

    public AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus getDeploymentLightStatus(String deploymentId) throws IOException {
        DKUtils.forceInit(AbstractDeployment.class);
        DKUtils.forceInit(AbstractDeploymentInfra.class);
        // The light status nests deployment, infra and infra-summary objects, so each of the three
        // bases is initialised first.
        DKUtils.forceInit(AbstractInfraBasicInfo.class);
        return getJSON(prefix() + "/deployments/" + enc(deploymentId), AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus.class);
    }

    /** Whether the user may read the infra, as the deployer answers. */
    public boolean checkInfraReadAccessPermission(String infraId) throws IOException {
        // Only the hasReadPermission flag is returned; a non-2xx answer throws NodeCallException
        // instead of returning false.
        return getJSON(prefix() + "/infras/" + enc(infraId) + "/check-read-permission", CheckInfraReadPermissionResponse.class).hasReadPermission;
    }

    public FutureResponse<AbstractAPIServiceDeploymentManager.APIDeploymentReport> updateDeployment(String deploymentId, boolean isFullUpdate)
            throws IOException {
        // A full update adds "?rebuildCodeEnv=true", otherwise the query is empty; the TypeToken
        // carries the generic FutureResponse type that a Class cannot.
        return JSON.parse(updateDeploymentSync(deploymentId, isFullUpdate ? "?rebuildCodeEnv=true" : ""),
                new TypeToken<FutureResponse<AbstractAPIServiceDeploymentManager.APIDeploymentReport>>() {});
    }
}
