/*
 * Lists the error and warning codes for code env operations, each with a fixed title. The code
 * string is the constant's name, and every code, the warning included, gets the same
 * administrator-installation fixability.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Message codes of the code env errors.
 */
public enum CodeEnvCodes implements InfoMessage.MessageCode {
    ERR_CODEENV_CREATION_FAILED("Could not create code environment"),
    ERR_CODEENV_EXISTING_ENV("Code environment already exists"),
    ERR_CODEENV_INTERPRETER_NOT_INSTALLED("Interpreter not installed"),
    ERR_CODEENV_UPDATE_FAILED("Could not update code environment"),
    ERR_CODEENV_DELETION_FAILED("Could not delete code environment"),
    ERR_CODEENV_CONTAINER_IMAGE_FAILED("Could not build code environment image"),
    ERR_CODEENV_MISSING_ENV_VERSION("Code environment version missing"),
    WARN_CODEENV_JUPYTER_PACKAGES_MISSING("Jupyter packages not installed");

    private final String title;

    CodeEnvCodes(String title) {
        this.title = title;
    }

    @Override
    public String getCode() {
        // Using name() ties the code to the constant's identifier, so renaming a constant changes
        // the code that callers and stored messages see.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return InfoMessage.FixabilityCategory.ADMIN_INSTALLATION;
    }
}
