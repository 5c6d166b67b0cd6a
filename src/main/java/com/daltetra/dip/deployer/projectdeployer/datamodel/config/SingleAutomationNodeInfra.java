/*
 * Infra settings for a single automation node, kept as a flat URL and API key and presented to
 * callers as a one-node list.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.config;

import java.util.List;

/**
 * An infra of one automation node.
 */
public class SingleAutomationNodeInfra extends AbstractProjectDeploymentInfra {
    public String automationNodeUrl;
    public String apiKey;

    public SingleAutomationNodeInfra() {
        this.type = InfraType.AUTOMATION_NODE.name();
    }

    public SingleAutomationNodeInfra(String id, String stage, String owner, String automationNodeUrl, String apiKey, GovernCheckPolicy governCheckPolicy) {
        super(InfraType.AUTOMATION_NODE, id, stage, owner, governCheckPolicy);
        this.automationNodeUrl = automationNodeUrl;
        this.apiKey = apiKey;
    }

    @Override
    public List<AutomationNode> getAutomationNodes() {
        // A fresh node is built on every call, using the infra id as its id, so status maps key
        // this node by the infra id.
        AutomationNode n = new AutomationNode();
        n.id = id;
        n.url = automationNodeUrl;
        n.apiKey = apiKey;
        // List.of gives an immutable list, so callers cannot add nodes through it.
        return List.of(n);
    }
}
