/*
 * Maps a selection to an env name: EXPLICIT_ENV returns its own name, INHERIT reads the project's
 * stored codeEnvs settings, and any other mode gives null. The Python and R methods differ only in
 * the settings key they read.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.google.gson.JsonObject;

/**
 * Resolves which Python env code of a project runs in, in the thread's transaction: the named env, or for INHERIT
 * the env the project's settings name ({@code settings.codeEnvs.python}: {@code mode} EXPLICIT_ENV and
 * {@code envName}); null for the built-in env.
 */
public class CodeEnvSelector {
    public String selectForPythonRecipe(String projectKey, CodeEnvSelection selection) {
        switch (selection.envMode) {
            case EXPLICIT_ENV:
                return selection.envName;
            case INHERIT:
                // An unknown project key gives a null project, and so null, the built-in env.
                SerializedProject p = SpringUtils.getBean(ProjectsService.class).getOrNullUnsafe(projectKey);
                JsonObject py = p == null || !p.settings.codeEnvs.has("python") ? null : p.settings.codeEnvs.getAsJsonObject("python");
                // The project's setting is followed one level only: a project setting of INHERIT
                // or USE_BUILTIN_MODE, or one without envName, resolves to null; for example
                // {"mode":"INHERIT"} gives null.
                if (py != null && py.has("mode") && "EXPLICIT_ENV".equals(py.get("mode").getAsString()) && py.has("envName")) {
                    return py.get("envName").getAsString();
                }
                return null;
            default:
                return null;
        }
    }

    /** The same choice for R: the env the selection names, or the project's R env ({@code settings.codeEnvs.r}). */
    public String selectForRRecipe(String projectKey, CodeEnvSelection selection) {
        switch (selection.envMode) {
            case EXPLICIT_ENV:
                // The name is returned without checking that such an env exists, and it may be
                // null.
                return selection.envName;
            case INHERIT:
                SerializedProject p = SpringUtils.getBean(ProjectsService.class).getOrNullUnsafe(projectKey);
                JsonObject r = p == null || !p.settings.codeEnvs.has("r") ? null : p.settings.codeEnvs.getAsJsonObject("r");
                if (r != null && r.has("mode") && "EXPLICIT_ENV".equals(r.get("mode").getAsString()) && r.has("envName")) {
                    return r.get("envName").getAsString();
                }
                return null;
            default:
                return null;
        }
    }
}
