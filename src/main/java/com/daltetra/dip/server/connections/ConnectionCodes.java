/*
 * Lists the two connection message codes; each code is its constant's name, titled by its text,
 * and is always a user-configuration problem.
 */
package com.daltetra.dip.server.connections;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Message codes of connections.
 */
public enum ConnectionCodes implements InfoMessage.MessageCode {
    ERR_CONNECTION_API_BAD_CONFIG("Bad connection configuration"),
    ERR_CONNECTION_LIST_HIVE_FAILED("Failed to list Hive databases");

    private final String title;

    ConnectionCodes(String title) {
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
        // Both constants answer the same category, so any new constant added here is also reported
        // as fixable by the user's configuration.
        return InfoMessage.FixabilityCategory.USER_CONFIG;
    }
}
