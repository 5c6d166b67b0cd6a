/*
 * Message codes for failed git operations: each code is the constant's name, its title is a short
 * label, and every code is classed as fixable by user configuration.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Message codes of git operations.
 */
public enum GitCodes implements InfoMessage.MessageCode {
    ERR_GIT_BRANCH_CREATION_FAILED("Branch creation failed"),
    ERR_GIT_REVERT_FAILED("Revert failed"),
    ERR_GIT_REMOTE_COMMAND_FAILED("Git remote command failed");

    private final String title;

    GitCodes(String title) {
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
        return InfoMessage.FixabilityCategory.USER_CONFIG;
    }
}
