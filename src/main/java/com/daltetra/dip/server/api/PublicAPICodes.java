/*
 * Three public API error codes, each giving its constant name as code, a short title, and the
 * fixability USER_CONFIG.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Message codes of the public API's argument and state errors.
 */
public enum PublicAPICodes implements InfoMessage.MessageCode {
    ERR_PUBLICAPI_EMPTY_PARAMETER("Empty parameter"),
    ERR_PUBLICAPI_INVALID_PARAMETER("Invalid parameter"),
    ERR_PUBLICAPI_INVALID_STATE("Invalid state");

    private final String title;

    PublicAPICodes(String title) {
        this.title = title;
    }

    @Override
    public String getCode() {
        // The code string is the constant's name, so renaming a constant changes what clients
        // receive.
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
