/*
 * Plugs the API deployer's infras into the shared AbstractInfrasService by supplying its DAO, its
 * deployments service and an infra validator. It also builds new, empty infras of the two API-node
 * kinds. The base class drives creation and storage and calls getDAO, getDeploymentsService and
 * validate when it needs them. createDeploymentInfra_NT only builds the object. Any infra type
 * other than STATIC or K8S is rejected there, so the project deployer's automation-node types
 * cannot reach this service.
 */
package com.daltetra.dip.deployer.apideployer.infra;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.deployer.common.infra.DeploymentInfrasDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;

/**
 * The API-node infras of the API deployer: static API nodes, or a Kubernetes cluster.
 */
@Service
public class ApiNodeInfrasService extends AbstractInfrasService<AbstractAPIServiceDeployment, PublishedAPIServicesService.PublishedAPIService, AbstractAPIDeploymentInfra> {
    @Autowired private ApiNodeInfrasDAO dao;
    /**
     * Lazy injection makes Spring inject a proxy that resolves the deployments service on first
     * use rather than when this bean is built.
     */
    @Autowired @Lazy private APIServiceDeploymentsService deploymentsService;

    @Override
    protected DeploymentInfrasDAO<AbstractAPIDeploymentInfra> getDAO() {
        return dao;
    }

    @Override
    protected APIServiceDeploymentsService getDeploymentsService() {
        return deploymentsService;
    }

    @Override
    protected void validate(AbstractAPIDeploymentInfra infra) {
        // Only static infras list nodes by URL; a K8S infra has nothing to check here and always
        // passes.
        if (infra instanceof StaticAPIDeploymentInfra s) {
            for (StaticAPIDeploymentInfra.APINode n : s.apiNodes) {
                // Fails on the first node whose URL is null or whitespace only, so the whole infra
                // is rejected and not just that node skipped.
                if (StringUtils.isBlank(n.url)) throw ErrorContext.iaef("An API node of infra %s has no URL", infra.id);
            }
        }
    }

    /** A new infra of that type, with no nodes yet; created by {@link #create_Check}. */
    public AbstractAPIDeploymentInfra createDeploymentInfra_NT(AuthCtx authCtx, AbstractDeploymentInfra.InfraType type, String id, String stage,
                                                               String owner, AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy) {
        // The returned infra's type field is set from the enum name by the AbstractDeploymentInfra
        // constructor, which is what JSON reading later dispatches on.
        switch (type) {
            case STATIC:
                return new StaticAPIDeploymentInfra(id, stage, owner, governCheckPolicy);
            case K8S:
                return new K8SAPIDeploymentInfra(id, stage, owner, governCheckPolicy);
            default:
                // AUTOMATION_NODE and MULTI_AUTOMATION_NODE belong to the project deployer and
                // land here.
                throw ErrorContext.iae("Unsupported infra type for the API deployer: " + type);
        }
    }
}
