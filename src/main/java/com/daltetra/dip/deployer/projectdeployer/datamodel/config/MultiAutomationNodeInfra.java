/*
 * Infra settings that hold an explicit list of automation nodes. Deployments and status checks
 * visit the nodes in list order.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.config;

import java.util.ArrayList;
import java.util.List;

/**
 * An infra of several automation nodes, set in its settings; a deployment goes to each.
 */
public class MultiAutomationNodeInfra extends AbstractProjectDeploymentInfra {
    public List<AutomationNode> automationNodes = new ArrayList<>();

    public MultiAutomationNodeInfra() {
        // Sets the type itself because the no-argument superclass constructor takes no type.
        this.type = InfraType.MULTI_AUTOMATION_NODE.name();
    }

    public MultiAutomationNodeInfra(String id, String stage, String owner, GovernCheckPolicy governCheckPolicy) {
        super(InfraType.MULTI_AUTOMATION_NODE, id, stage, owner, governCheckPolicy);
    }

    @Override
    public List<AutomationNode> getAutomationNodes() {
        // Returns the stored list itself, so changes made through the returned list change these
        // settings.
        return automationNodes;
    }
}
