/*
 * Names, finds and creates the Python code envs that features of the program run in, one per
 * DSSInternalCodeEnvType and version. getCodeEnvName builds the env name from the type's short
 * name and a version, defaulting to v1, and every other method looks the env up or creates it
 * under that name. Lookups and creation go to the automation-node service or the design-node
 * service, depending on ApplicationConfigurator.getNodeType(). A created env always gets the
 * DSS_INTERNAL mode, the core packages, use by all and the type's package list.
 */
package com.daltetra.dip.code;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel.AutomationNewEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.DesignNewPythonEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;

/**
 * The Python code envs that features of the program run in. Each type has its packages and the
 * interpreters it supports, newest first; its env is named {@code INTERNAL_<type>_<version>}.
 */
@Service
public class DSSInternalCodeEnvsService {
    public enum DSSInternalCodeEnvType {
        RAG_CODE_ENV("rag", "langchain>=0.2,<0.4\nfaiss-cpu>=1.8,<2\n",
                List.of(StandardPythonInterpreter.PYTHON312, StandardPythonInterpreter.PYTHON311, StandardPythonInterpreter.PYTHON310, StandardPythonInterpreter.PYTHON39)),
        DOCUMENT_EXTRACTION_CODE_ENV("document_extraction", "pypdf>=4,<6\npython-docx>=1.1,<2\n",
                List.of(StandardPythonInterpreter.PYTHON312, StandardPythonInterpreter.PYTHON311, StandardPythonInterpreter.PYTHON310)),
        PROXY_MODELS_CODE_ENV("proxy_models", "requests>=2,<3\n",
                List.of(StandardPythonInterpreter.PYTHON312, StandardPythonInterpreter.PYTHON311, StandardPythonInterpreter.PYTHON310, StandardPythonInterpreter.PYTHON39));

        public static final String DEFAULT_VERSION = "v1";

        private final String shortName;
        /**
         * Requirement lines separated by newlines, written unchanged as the new env's requested
         * package list.
         */
        private final String packages;
        private final List<StandardPythonInterpreter> interpreters;

        DSSInternalCodeEnvType(String shortName, String packages, List<StandardPythonInterpreter> interpreters) {
            this.shortName = shortName;
            this.packages = packages;
            this.interpreters = interpreters;
        }
    }

    @Autowired private DesignNodeCodeEnvsService designNodeCodeEnvsService;
    @Autowired private AutomationNodeCodeEnvsService automationNodeCodeEnvsService;

    public static String getCodeEnvName(DSSInternalCodeEnvType type) {
        return getCodeEnvName(type, null);
    }

    public static String getCodeEnvName(DSSInternalCodeEnvType type, @Nullable String version) {
        // A null or blank version falls back to DEFAULT_VERSION; for example, RAG_CODE_ENV with
        // null or "  " gives INTERNAL_rag_v1, and with "v2" gives INTERNAL_rag_v2.
        return "INTERNAL_" + type.shortName + "_" + (version == null || version.isBlank() ? DSSInternalCodeEnvType.DEFAULT_VERSION : version);
    }

    /** The first interpreter the type supports that is installed. */
    public static Optional<StandardPythonInterpreter> getPreferredInstalledInterpreterOrNull(DSSInternalCodeEnvType type, @Nullable String version,
                                                                                            List<StandardPythonInterpreter> available) {
        // The type's own list order decides, not the order of available: for RAG_CODE_ENV with
        // available [PYTHON39, PYTHON310] the result is PYTHON310; an empty available list gives
        // an empty Optional.
        return type.interpreters.stream().filter(available::contains).findFirst();
    }

    public Optional<CodeEnvListItem> getCodeEnv_NT(DSSInternalCodeEnvType type) throws IOException {
        return getCodeEnv_NT(type, null);
    }

    public Optional<CodeEnvListItem> getCodeEnv_NT(DSSInternalCodeEnvType type, @Nullable String version) throws IOException {
        String name = getCodeEnvName(type, version);
        // Lists every env of the node in all languages, taking the automation or design listing to
        // match the node type.
        List<CodeEnvListItem> envs = ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION
                ? automationNodeCodeEnvsService.listCodeEnvsWithKernelSpecNames_NT() : designNodeCodeEnvsService.listCodeEnvsWithKernelSpecNames_NT();
        // An R env with the same name never matches, because only Python envs are kept.
        return envs.stream().filter(e -> e.envLang == EnvLang.PYTHON && e.envName.equals(name)).findFirst();
    }

    /** Starts making the type's env with the interpreter (a {@link StandardPythonInterpreter} name). */
    public FutureResponse<EnvCreationResult> createCodeEnv(AuthCtx authCtx, DSSInternalCodeEnvType type, @Nullable String version, String pythonInterpreter)
            throws IOException, InterruptedException {
        // Enum valueOf throws IllegalArgumentException for a name that is not a constant, so a bad
        // name fails before anything is made.
        StandardPythonInterpreter interpreter = StandardPythonInterpreter.valueOf(pythonInterpreter);
        // Rejecting an interpreter outside the type's list keeps every internal env on a Python
        // version its pinned packages were chosen for.
        if (!type.interpreters.contains(interpreter)) {
            throw new IllegalArgumentException("The " + type + " internal code env does not support " + interpreter);
        }
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            AutomationNewEnvSpec spec = new AutomationNewEnvSpec();
            // The automation spec carries its language explicitly; the design path's
            // startCreatePythonEnv is Python only and needs no such field.
            spec.envLang = EnvLang.PYTHON;
            // AutomationNewEnvSpec can be passed here, so it is a DesignNewPythonEnvSpec, and both
            // nodes get identical settings.
            fill(spec, type, version, interpreter);
            return automationNodeCodeEnvsService.startCreateEnv(authCtx, spec);
        }
        DesignNewPythonEnvSpec spec = new DesignNewPythonEnvSpec();
        fill(spec, type, version, interpreter);
        return designNodeCodeEnvsService.startCreatePythonEnv(authCtx, spec);
    }

    private static void fill(DesignNewPythonEnvSpec spec, DSSInternalCodeEnvType type, @Nullable String version, StandardPythonInterpreter interpreter) {
        spec.envName = getCodeEnvName(type, version);
        spec.deploymentMode = CodeEnvDeploymentMode.DSS_INTERNAL;
        spec.pythonInterpreter = interpreter;
        spec.installCorePackages = true;
        spec.usableByAll = true;
        spec.specPackageList = type.packages;
        // Must run after pythonInterpreter is set, because the core package set is chosen from
        // that interpreter.
        spec.initializeCorePackageSetBasedOnInterpreter();
    }
}
