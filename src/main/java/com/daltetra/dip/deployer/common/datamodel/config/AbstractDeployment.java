/*
 * Base of all deployments, tied to one infra by infraId and to a published item through
 * getPublishedItemId. Its static block registers how JSON picks a concrete class. The type field
 * holds APIServiceDeployment.TYPE or ProjectDeployment.TYPE, and an unknown type fails with
 * IllegalArgumentException. Subclasses report which versions they deploy, possibly several.
 */
package com.daltetra.dip.deployer.common.datamodel.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.deployer.apideployer.datamodel.config.APIServiceDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.ProjectDeployment;
import com.daltetra.dip.utils.JSON;

/**
 * A deployment: one published item deployed onto one infra.
 */
public abstract class AbstractDeployment {
    static {
        // Runs once when the class is initialized, so any JSON read of a deployment that goes
        // through this class has the mapping available.
        JSON.registerPolymorphic(AbstractDeployment.class, Map.of(APIServiceDeployment.TYPE, APIServiceDeployment.class,
                ProjectDeployment.TYPE, ProjectDeployment.class), IllegalArgumentException::new);
    }

    public String type;
    public String id;
    public String infraId;
    public long createdOn;
    public String createdBy;
    public String description;
    public List<String> tags = new ArrayList<>();

    public abstract String getPublishedItemId();

    /** The version(s) of the published item that the deployment deploys. */
    public abstract List<String> getDeployedVersions();
}
