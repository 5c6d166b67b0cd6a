package com.daltetra.dip.nodeclients;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;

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
        postFile("/publicapi/api-deployer/services/" + enc(publishedServiceId) + "/packages/" + enc(version), packageFile);
    }
}
