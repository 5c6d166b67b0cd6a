/*
 * Settings of a project deployment: which published project and bundle go onto which infra, and
 * under which project key they land on the nodes.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.config;

import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;

/**
 * A bundle of a published project deployed onto an automation infra, as a project there.
 */
public abstract class AbstractProjectDeployment extends AbstractDeployment {
    public String publishedProjectKey;
    public String bundleId;
    /** The key of the project on the automation nodes; the published project key when unset. */
    public String deployedProjectKey;
    public String projectFolderId;

    @Override
    public String getPublishedItemId() {
        return publishedProjectKey;
    }

    @Override
    public List<String> getDeployedVersions() {
        // An unset bundle gives an empty list, never a list holding null.
        return bundleId == null ? List.of() : List.of(bundleId);
    }

    public String getDeployedProjectKey() {
        // Blank also covers whitespace-only values. With published key SALES and deployed key "
        // ", the result is SALES.
        return StringUtils.isBlank(deployedProjectKey) ? publishedProjectKey : deployedProjectKey;
    }
}
