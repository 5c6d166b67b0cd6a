/*
 * Message codes of a recipe's status check, exposed through InfoMessage.MessageCode. Each
 * constant's name is its code string, so renaming a constant changes the code that messages carry.
 */
package com.daltetra.dip.recipes.consistency;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Codes of the messages of a recipe's status. Each constant carries a fixed title and fixability category.
 */
public enum RecipeCodes implements InfoMessage.MessageCode {
    ERR_RECIPE_VALIDATION_FAILED("Recipe validation failed", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_INPUT_NOT_FOUND("Recipe input not found", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_OUTPUT_NOT_FOUND("Recipe output not found", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_CANNOT_CHECK_SCHEMA("Cannot compute the output schema", InfoMessage.FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_SCHEMA_UPDATE_NEEDED("Output schema update needed", InfoMessage.FixabilityCategory.USER_CONFIG),
    /**
     * This is the only code left to administrators of the installation; all the others are fixable
     * in the user's own configuration.
     */
    WARN_RECIPE_METASTORE_NOT_SYNCHRONIZED("Metastore not synchronized", InfoMessage.FixabilityCategory.ADMIN_INSTALLATION);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    RecipeCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code is the constant's name, e.g. "ERR_RECIPE_INPUT_NOT_FOUND".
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
