/*
 * Lists the message codes the deployers report. Each code's string is its constant name, its title
 * is the fixed text given, and every code is classed as fixable by user configuration.
 */
package com.daltetra.dip.deployer.common;

import com.daltetra.dip.coremodel.InfoMessage;

public enum DeployerCodes implements InfoMessage.MessageCode {
    ERR_DEPLOYER_UNEXPECTED_ERROR("Unexpected deployer error"),
    ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS("Invalid governance status"),
    WARN_DEPLOYER_GOVERNANCE_STATUS("Governance status"),
    ERR_DEPLOYER_NODE_UNREACHABLE("Node unreachable"),
    ERR_DEPLOYER_DEPLOYMENT_FAILED("Deployment failed");

    private final String title;

    DeployerCodes(String title) {
        this.title = title;
    }

    @Override
    public String getCode() {
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        // The same category for every code, including the unexpected-error one.
        return InfoMessage.FixabilityCategory.USER_CONFIG;
    }
}
