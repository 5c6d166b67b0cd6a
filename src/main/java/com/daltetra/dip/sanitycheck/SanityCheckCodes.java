/*
 * Message codes of the sanity check. Each constant's name is the code string that
 * SanityCheckService compares with its exclusion list, and each carries a title and the fixability
 * category that InfoMessage uses.
 */
package com.daltetra.dip.sanitycheck;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;

/**
 * Message codes of the sanity check of the data directory and configuration.
 */
public enum SanityCheckCodes implements InfoMessage.MessageCode {
    ERR_DATADIR_MISSING_FOLDER("Missing folder of the data directory", FixabilityCategory.ADMIN_INSTALLATION),
    ERR_DATADIR_FOLDER_NOT_WRITABLE("Folder of the data directory not writable", FixabilityCategory.ADMIN_INSTALLATION),
    ERR_CONFIG_NOT_A_GIT_REPOSITORY("Configuration folder is not a git repository", FixabilityCategory.ADMIN_INSTALLATION),
    ERR_CONFIG_UNREADABLE_FILE("Unreadable configuration file", FixabilityCategory.ADMIN_INSTALLATION),
    ERR_PROJECT_FOLDER_WITHOUT_PROJECT("Project configuration folder without project settings", FixabilityCategory.ADMIN_INSTALLATION),
    /**
     * The only warning-level code; SanityCheckService reports all the others as fatal.
     */
    WARN_ORPHAN_PROJECT_DATA_FOLDER("Data folder of a project that does not exist", FixabilityCategory.ADMIN_INSTALLATION),
    /**
     * The only code that is fixed in the connection settings rather than in the installation.
     */
    ERR_DATASET_UNKNOWN_CONNECTION("Dataset on a connection that does not exist", FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS);

    private final String title;
    private final FixabilityCategory fixability;

    SanityCheckCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // Renaming a constant changes its code, and with it the exclusion entries that match it.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public FixabilityCategory getFixability() {
        return fixability;
    }
}
