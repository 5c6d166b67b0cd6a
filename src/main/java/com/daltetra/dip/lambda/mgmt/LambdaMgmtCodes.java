/*
 * Message codes for lambda management problems. Each constant carries a display title and a
 * fixability category, and reports its own constant name as its code through
 * InfoMessage.MessageCode.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.coremodel.InfoMessage;

public enum LambdaMgmtCodes implements InfoMessage.MessageCode {
    ERR_APINODE_BUILDING_ENDPOINT("Unexpected error when building endpoint", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_APINODE_JAVA_SCORING_NOT_COMPATIBLE("Java scoring not compatible", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_APINODE_NOT_COMPATIBLE("API node scoring not compatible", InfoMessage.FixabilityCategory.USER_CONFIG),
    ;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    LambdaMgmtCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code string is the enum constant's name, so renaming a constant changes the code
        // that messages report.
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
