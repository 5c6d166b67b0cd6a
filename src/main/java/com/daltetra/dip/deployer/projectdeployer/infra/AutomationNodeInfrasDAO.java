/*
 * Data access for the project deployer's infras: it binds the generic infras DAO to the
 * "project-deployer" area and to the AbstractProjectDeploymentInfra type.
 */
package com.daltetra.dip.deployer.projectdeployer.infra;

import org.springframework.stereotype.Service;

import com.daltetra.dip.deployer.common.infra.DeploymentInfrasDAO;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;

@Service
public class AutomationNodeInfrasDAO extends DeploymentInfrasDAO<AbstractProjectDeploymentInfra> {
    public AutomationNodeInfrasDAO() {
        super("project-deployer", AbstractProjectDeploymentInfra.class);
    }
}
