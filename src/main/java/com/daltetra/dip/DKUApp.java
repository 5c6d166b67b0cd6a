package com.daltetra.dip;

import java.io.File;

/**
 * Shortcuts to the running program's identity and data directory.
 */
public class DKUApp {
    private static volatile boolean impersonationEnabled;
    private static volatile boolean multiUserSecurity;
    private static volatile boolean cloudInstance;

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

    /** The id of this installation: made once, on first use, and kept in the data directory. */
    public static synchronized String getInstallId() {
        File f = new File(getBaseFolderF(), "install-id");
        try {
            if (f.isFile()) {
                String id = java.nio.file.Files.readString(f.toPath()).trim();
                if (!id.isEmpty()) return id;
            }
            String id = java.util.UUID.randomUUID().toString().replace("-", "");
            java.nio.file.Files.writeString(f.toPath(), id + "\n");
            return id;
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read or write the install id in " + f, e);
        }
    }

    /** How the process treats users: run-as impersonation, multi-user security, cloud instance. */
    public static void setSecurityFlags(boolean impersonationEnabled, boolean multiUserSecurity, boolean cloudInstance) {
        DKUApp.impersonationEnabled = impersonationEnabled;
        DKUApp.multiUserSecurity = multiUserSecurity;
        DKUApp.cloudInstance = cloudInstance;
    }

    /** Whether this is a cloud instance (its services start with other defaults). */
    public static boolean isDaltetraCloud() {
        return cloudInstance;
    }
}
