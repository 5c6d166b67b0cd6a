package com.daltetra.dip.code;

import java.io.File;

import org.springframework.stereotype.Service;

import com.daltetra.dip.security.AuthCtx;

/** Placeholder until branch codeenvs lands. */
@Service
public class AutomationNodeCodeEnvsService {
    public Object startUpdatePluginEnv(AuthCtx authCtx, CodeEnvModel.EnvLang lang, String name, File folder, CodeEnvModel.CodeEnvUpdateSettings s, String pluginId) {
        throw new UnsupportedOperationException("code envs");
    }

    public Object startImportEnv(AuthCtx authCtx, String owner, CodeEnvModel.CodeEnvDeploymentMode mode, String name, CodeEnvModel.EnvLang lang, File a, File b, CodeEnvModel.CodeEnvUpdateSettings s, String pluginId, boolean x, Object y, boolean z) {
        throw new UnsupportedOperationException("code envs");
    }
}
