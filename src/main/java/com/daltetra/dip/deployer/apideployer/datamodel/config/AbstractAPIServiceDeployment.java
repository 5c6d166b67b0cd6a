/*
 * Configuration of one API deployment: which published service and versions go onto which infra,
 * extra query keys, query authorizations and logging. Its accessors resolve unset values to
 * defaults.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaAuthRealm;

/**
 * Versions of a published API service deployed onto an API infra.
 */
public abstract class AbstractAPIServiceDeployment extends AbstractDeployment {
    public String publishedServiceId;
    /** The id of the service on the API nodes; the published service id when unset. */
    public String deployedServiceId;
    public GenerationsMapping generationsMapping;
    /** Query keys the deployment adds to those of the packages; stored encrypted. */
    public LambdaAuthRealm auth = new LambdaAuthRealm();
    /** Who may query the deployment's endpoints through the deployer, beyond those who deploy it. */
    public List<AuthorizationItem> authorizationsToQueryThroughDeployer = new ArrayList<>();
    /** The node logging of the deployment; that of its infra when unset. */
    public AbstractAPIDeploymentInfra.NodeLogging nodeLogging;

    /**
     * One grant: either the user or the group may be null, and mayQuery matches the caller's user
     * or one of its groups.
     */
    public static class AuthorizationItem {
        public String user;
        public String group;
    }

    @Override
    public String getPublishedItemId() {
        return publishedServiceId;
    }

    @Override
    public List<String> getDeployedVersions() {
        List<String> ret = new ArrayList<>();
        // Versions come out in the mapping's entry order; a null mapping gives an empty list
        // rather than null.
        if (generationsMapping != null) generationsMapping.getEntries().forEach(e -> ret.add(e.generation));
        return ret;
    }

    public AbstractAPIDeploymentInfra.NodeLogging getNodeLogging(AbstractAPIDeploymentInfra infra) {
        // infra may be null only when the deployment sets its own logging.
        return nodeLogging != null ? nodeLogging : infra.nodeLogging;
    }

    public String getDeployedServiceId() {
        // Blank covers null, empty and whitespace, so a deployedServiceId of two spaces with
        // publishedServiceId churn gives churn.
        return StringUtils.isBlank(deployedServiceId) ? publishedServiceId : deployedServiceId;
    }
}
