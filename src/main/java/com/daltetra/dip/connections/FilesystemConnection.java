/*
 * Connection to a local folder: params hold the root path and whether managed folders may be made
 * there, which the FSProviderizableConnection methods expose, and validate requires a non-blank
 * absolute root.
 */
package com.daltetra.dip.connections;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.utils.ErrorContext;

/**
 * A connection to a folder of this machine's file system.
 */
public class FilesystemConnection extends DSSConnection implements FSProviderizableConnection {
    static final String TYPE = "Filesystem";

    public static class FSParams {
        /** An absolute path; may hold {@code ${projectKey}}. */
        public String root;
        public boolean allowManagedFolders = true;
    }

    public FSParams params = new FSParams();

    public FilesystemConnection() {
        super(TYPE);
    }

    @Override
    public boolean allowsManagedFolders() {
        // Reads params directly, so it needs params to be non-null, which validate also requires.
        return params.allowManagedFolders;
    }

    @Override
    public List<String> getProviderTypes() {
        // One provider type only, the connection's own, which is thus also the default.
        return List.of(TYPE);
    }

    @Override
    public void validate() {
        if (params == null || StringUtils.isBlank(params.root)) throw ErrorContext.iae("Missing 'params.root'");
        // Absoluteness is judged by java.io.File on the server's OS: /data/${projectKey} passes on
        // Unix, while data/x fails.
        if (!new File(params.root).isAbsolute()) throw ErrorContext.iaef("The root must be an absolute path: %s", params.root);
    }
}
