/*
 * Plugs the project deployer's automation-node infras into the generic infras service. It supplies
 * that service's DAO and deployments service, and a check that every automation node has a URL. It
 * also makes personal API keys on an infra that has exactly one node. The infra settings are read
 * and the permission is checked inside a read transaction. The node's admin API is then called
 * after that transaction is closed. The key is created on the node and returned, and nothing is
 * stored here.
 */
package com.daltetra.dip.deployer.projectdeployer.infra;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.deployer.common.infra.DeploymentInfrasDAO;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.nodeclients.NodeHTTPClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonObject;

/**
 * The automation-node infras of the project deployer.
 */
@Service
public class AutomationNodeInfrasService extends AbstractInfrasService<AbstractProjectDeployment, PublishedProjectsService.PublishedProject, AbstractProjectDeploymentInfra> {
    @Autowired private AutomationNodeInfrasDAO dao;
    /**
     * Injected lazily, so Spring hands in a proxy that is resolved on first use; the getter below
     * passes it to the parent class.
     */
    @Autowired @Lazy private ProjectDeploymentsService deploymentsService;
    @Autowired private TransactionService transactionService;

    @Override
    protected DeploymentInfrasDAO<AbstractProjectDeploymentInfra> getDAO() {
        return dao;
    }

    @Override
    protected ProjectDeploymentsService getDeploymentsService() {
        return deploymentsService;
    }

    @Override
    protected void validate(AbstractProjectDeploymentInfra infra) {
        // Checks every automation node. A null, empty or whitespace-only URL fails the whole infra
        // and names the node, e.g. node "n2" with url "  " is rejected.
        for (AbstractProjectDeploymentInfra.AutomationNode n : infra.getAutomationNodes()) {
            if (StringUtils.isBlank(n.url)) throw ErrorContext.iaef("Automation node %s of infra %s has no URL", n.id, infra.id);
        }
    }

    /**
     * Makes a personal API key on the infra's automation node, for the caller (or, for an
     * administrator of the infra, another user), through the node's admin API; answers the node's key.
     */
    public JsonObject generatePersonalAPIKey_Check(AuthCtx authCtx, String infraId, String label, String description, String forUser) throws Exception {
        AbstractProjectDeploymentInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            infra = getSettingsMandatoryUnsafe_CheckRead(infraId, authCtx);
            // Making a key for another user needs admin rights on the infra. A blank forUser, or
            // one equal to the caller's own user, needs only the read access checked just above.
            if (StringUtils.isNotBlank(forUser) && !forUser.equals(authCtx.getAssociatedDSSUser()) && !infra.mayAdmin(authCtx)) {
                throw new DKUSecurityException("Action forbidden, you may not make keys for other users on infra " + infraId);
            }
        }
        // A blank forUser falls back to the caller's associated user, fetched through the
        // mandatory accessor.
        String user = StringUtils.isNotBlank(forUser) ? forUser : authCtx.getAssociatedDSSUserMand();
        // The target node must be unambiguous: an infra with zero nodes or with two nodes fails
        // here, before any HTTP call.
        if (infra.getAutomationNodes().size() != 1) throw ErrorContext.iaef("Infra %s does not have exactly one automation node", infraId);
        AbstractProjectDeploymentInfra.AutomationNode node = infra.getAutomationNodes().get(0);
        JsonObject body = new JsonObject();
        body.addProperty("user", user);
        body.addProperty("label", label);
        body.addProperty("description", description);
        // Authenticates with the node's stored API key, not with the caller's. Try-with-resources
        // closes the client even when the POST throws.
        try (NodeHTTPClient client = new NodeHTTPClient(node.url, node.apiKey)) {
            // Returns the node's JSON reply as it comes back, with no reshaping.
            return client.postJSON("/publicapi/admin/personal-api-keys/", body, JsonObject.class);
        }
    }
}
