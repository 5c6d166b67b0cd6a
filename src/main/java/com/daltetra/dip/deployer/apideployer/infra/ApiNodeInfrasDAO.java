/*
 * Registers the infras of the API deployer under the "api-deployer" key, storing and reading them
 * as AbstractAPIDeploymentInfra through the shared DeploymentInfrasDAO.
 */
package com.daltetra.dip.deployer.apideployer.infra;

import org.springframework.stereotype.Service;

import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.infra.DeploymentInfrasDAO;

@Service
public class ApiNodeInfrasDAO extends DeploymentInfrasDAO<AbstractAPIDeploymentInfra> {
    public ApiNodeInfrasDAO() {
        super("api-deployer", AbstractAPIDeploymentInfra.class);
    }
}
