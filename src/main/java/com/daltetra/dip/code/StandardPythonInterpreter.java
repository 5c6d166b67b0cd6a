/*
 * Lists the supported Python versions and maps a version string to its constant and binary name.
 * fromVersion compares strings exactly, so "3.6" and "3.10.4" both give null, as does any unknown
 * version.
 */
package com.daltetra.dip.code;

/**
 * The Python versions that managed code envs are made with, oldest first.
 */
public enum StandardPythonInterpreter {
    PYTHON37("3.7"),
    PYTHON38("3.8"),
    PYTHON39("3.9"),
    PYTHON310("3.10"),
    PYTHON311("3.11"),
    PYTHON312("3.12"),
    PYTHON313("3.13");

    private final String version;

    StandardPythonInterpreter(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /** The name of its binary on the PATH, e.g. {@code python3.11}. */
    public String getBinaryName() {
        return "python" + version;
    }

    public static StandardPythonInterpreter fromVersion(String version) {
        for (StandardPythonInterpreter i : values()) {
            if (i.version.equals(version)) return i;
        }
        return null;
    }
}
