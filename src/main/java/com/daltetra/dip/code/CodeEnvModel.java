package com.daltetra.dip.code;

/** Placeholder until branch codeenvs lands. */
public class CodeEnvModel {
    public enum EnvLang {
        PYTHON, R;

        public String getFolderName() {
            return this == PYTHON ? "python" : "R";
        }
    }

    public enum CodeEnvDeploymentMode { DESIGN_MANAGED, DESIGN_NON_MANAGED, PLUGIN_MANAGED, PLUGIN_NON_MANAGED }

    public static class AbstractEnvDesc {
        public CodeEnvDeploymentMode deploymentMode;
    }

    public static class PythonEnvDesc extends AbstractEnvDesc {
    }

    public static class REnvDesc extends AbstractEnvDesc {
    }

    public static class CodeEnvUpdateSettings {
    }
}
