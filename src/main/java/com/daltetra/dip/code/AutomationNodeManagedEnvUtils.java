/*
 * Reads the per-env map of bundle links and finds env, version and desc folders on disk.
 * getNamedBundleLink loads the JSON map from the env folder that CodeEnvUtilsBase gives and turns
 * a matching entry into an EnvVersionRef. getEnvVersionDir nests version folders under that same
 * env folder. getEnvDesc loads a desc from any such folder into the class the caller picks.
 */
package com.daltetra.dip.code;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvVersionRef;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

/**
 * The links from the bundles of automation projects to the versions of the versioned envs they use,
 * kept in {@code bundle-links.json} of the env: {@code "<projectKey>/<bundleId>"} to a version id.
 */
public class AutomationNodeManagedEnvUtils {
    public static final String BUNDLE_LINKS_FILE = "bundle-links.json";

    /** The version that the bundle of the project uses; null when it has no link. */
    public static EnvVersionRef getNamedBundleLink(EnvLang envLang, String envName, String projectKey, String bundleId) throws IOException {
        File f = new File(CodeEnvUtilsBase.getEnvDir(envLang, envName), BUNDLE_LINKS_FILE);
        // With no links file, no bundle has a link, so the result is null rather than an error.
        if (!f.isFile()) return null;
        Map<String, String> links = JSON.parse(Files.readString(f.toPath()), new TypeToken<Map<String, String>>() {});
        // The key joins the project and the bundle with a slash: project SALES and bundle v3 look
        // up "SALES/v3". A file that parses to null is treated as empty.
        String version = links == null ? null : links.get(projectKey + "/" + bundleId);
        if (version == null) return null;
        EnvVersionRef ref = new EnvVersionRef();
        ref.envLang = envLang;
        ref.envName = envName;
        ref.envVersion = version;
        return ref;
    }

    public static File getEnvDir(EnvLang envLang, String envName) {
        return CodeEnvUtilsBase.getEnvDir(envLang, envName);
    }

    /** The folder of one version of a versioned env. */
    public static File getEnvVersionDir(EnvLang envLang, String envName, String envVersion) {
        // For example, version 7 of env E is at <env dir of E>/versions/7.
        return new File(new File(getEnvDir(envLang, envName), "versions"), envVersion);
    }

    /** The desc of the env (or env version) in the folder; null when it has none. */
    public static AbstractEnvDesc getEnvDesc(File envDir, Class<? extends AbstractEnvDesc> clazz) throws IOException {
        File f = new File(envDir, CodeEnvUtilsBase.DESC_FILE);
        // The caller picks the desc subclass, such as PythonEnvDesc or REnvDesc, to match the
        // env's language.
        return f.isFile() ? JSON.parseFile(f, clazz) : null;
    }
}
