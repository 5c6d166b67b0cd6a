package com.daltetra.dip;

import java.io.File;

/**
 * Shortcuts to the running program's identity and data directory.
 */
public class DKUApp {
    public static ApplicationConfigurator.Params getParams() {
        return ApplicationConfigurator.getParams();
    }

    public static String getBaseFolder() {
        return ApplicationConfigurator.getBaseFolder();
    }

    public static File getBaseFolderF() {
        return new File(getBaseFolder());
    }

    public static String getNodeId() {
        return ApplicationConfigurator.getNodeId();
    }
}
