/*
 * Fetches one infra's settings from a remote node's API deployer, using the node URL and API key
 * of the deployer reference.
 */
package com.daltetra.dip.nodeclients;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.utils.DKUtils;

/**
 * A client of the API deployer of a remote deployer node for this node itself, not on behalf of a
 * user: calls carry the API key of the deployer settings.
 */
public class APIDeployerClient extends NodeHTTPClient {
    public APIDeployerClient(GeneralSettingsDAO.DeployerRef ref) {
        super(ref.nodeUrl, ref.apiKey);
    }

    public AbstractDeploymentInfra getDeploymentInfraSettings(String infraId) throws IOException {
        DKUtils.forceInit(AbstractDeploymentInfra.class);
        // URLEncoder writes spaces as +, which a path keeps literally, so + becomes %20; a literal
        // + is already %2B and is left alone. Example: my infra becomes my%20infra.
        return getJSON("/publicapi/api-deployer/infras/" + URLEncoder.encode(infraId, StandardCharsets.UTF_8).replace("+", "%20") + "/settings",
                AbstractDeploymentInfra.class);
    }
}
