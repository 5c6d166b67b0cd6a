package com.daltetra.dip.code;

import java.io.File;
import java.util.List;
import java.util.Set;

/** Placeholder until branch codeenvs lands. */
public class CodeEnvUtilsBase {
    public static Set<String> getEnvNamesSet() {
        return Set.of();
    }

    public static File preparePluginImport(File envFolder, CodeEnvModel.EnvLang lang, CodeEnvModel.AbstractEnvDesc desc, List<String> interpreters) {
        throw new UnsupportedOperationException("code envs");
    }
}
