/*
 * Defines the catalog's message codes; each constant carries a title and a fixability category,
 * and its code is the constant's name.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.coremodel.InfoMessage;

public enum CatalogCodes implements InfoMessage.MessageCode {
    WARN_CATALOG_DISABLED("Catalog is disabled", InfoMessage.FixabilityCategory.USER_CONFIG);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    CatalogCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // Returns the enum constant name, for example WARN_CATALOG_DISABLED.
        return this.name();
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
