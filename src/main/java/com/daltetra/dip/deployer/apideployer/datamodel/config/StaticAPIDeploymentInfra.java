/*
 * Settings of an API infra whose nodes are reached over HTTP; the deployer signs admin calls with
 * each node's adminAPIKey.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import java.util.ArrayList;
import java.util.List;

/**
 * API nodes set up outside the deployer, reached at their URL with an admin API key.
 */
public class StaticAPIDeploymentInfra extends AbstractAPIDeploymentInfra {
    /**
     * Order matters: runQueries_NT_Check uses the first node when no node URL is given. An empty
     * list makes both deploying and querying throw.
     */
    public List<APINode> apiNodes = new ArrayList<>();

    public static class APINode {
        public String url;
        public String adminAPIKey;
    }

    public StaticAPIDeploymentInfra() {
        this.type = InfraType.STATIC.name();
    }

    public StaticAPIDeploymentInfra(String id, String stage, String owner, GovernCheckPolicy governCheckPolicy) {
        super(InfraType.STATIC, id, stage, owner, governCheckPolicy);
    }
}
