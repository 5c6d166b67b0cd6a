/*
 * Holds an object's env choice: the field default and inherit() give INHERIT, and explicitEnv
 * gives EXPLICIT_ENV with a name. Only EXPLICIT_ENV ever exposes its name.
 */
package com.daltetra.dip.code;

/**
 * Which code env an object runs in: the built-in one, the one its project sets, or a named env.
 */
public class CodeEnvSelection {
    public enum EnvMode { USE_BUILTIN_MODE, INHERIT, EXPLICIT_ENV }

    public EnvMode envMode = EnvMode.INHERIT;
    public String envName;

    public static CodeEnvSelection inherit() {
        return new CodeEnvSelection();
    }

    public static CodeEnvSelection explicitEnv(String envName) {
        CodeEnvSelection s = new CodeEnvSelection();
        s.envMode = EnvMode.EXPLICIT_ENV;
        s.envName = envName;
        return s;
    }

    /** The env it names; null unless the mode is EXPLICIT_ENV. */
    public String getExplicitEnvNameOrNull() {
        // A leftover envName under INHERIT or USE_BUILTIN_MODE is ignored here.
        return envMode == EnvMode.EXPLICIT_ENV ? envName : null;
    }
}
