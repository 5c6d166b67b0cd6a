/*
 * Error codes for InfoMessage. Each constant carries a title and a fixability category, and its
 * code is the constant's own name.
 */
package com.daltetra.lambda;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Error codes of API services and their packages.
 */
public enum APIServiceCodes implements InfoMessage.MessageCode {
    ERR_API_SERVICE_INVALID_ID("Invalid API service id", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_API_SERVICE_PACKAGE_INVALID_ID("Invalid API service package id", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_ENDPOINT_INVALID_CONFIG("Invalid endpoint configuration", InfoMessage.FixabilityCategory.USER_CONFIG),
    ;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    APIServiceCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // For example, this gives "ERR_ENDPOINT_INVALID_CONFIG" for that constant, so renaming a
        // constant changes the code that callers see.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
