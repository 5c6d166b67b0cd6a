/*
 * Moves a webapp's code between its Params fields and per-file entries in the store, using the
 * type's meta to map file names to field names. Fields are accessed by reflection, so every mapped
 * name must be a public String field of WebApp.Params. Both reads and writes go through the
 * transaction bound to the current thread, and the write needs that transaction to be writable.
 */
package com.daltetra.dip.webapps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * Reads and writes the code of a webapp: the code params of its type, as files in
 * {@code config/projects/<KEY>/web_apps/<id>/}, in the thread's transaction.
 */
public class WebAppHandler {
    private final WebApp webApp;
    private final WebAppMeta meta;

    private WebAppHandler(WebApp webApp, WebAppMeta meta) {
        this.webApp = webApp;
        this.meta = meta;
    }

    public static WebAppHandler buildHandler(WebApp webApp) {
        // Resolving the meta can fail for an unknown or null type before any file is touched.
        return new WebAppHandler(webApp, WebAppRegistry.getMeta(webApp.type));
    }

    private String codePath(String file) {
        return "projects/" + webApp.projectKey + "/web_apps/" + webApp.id + "/" + file;
    }

    public void writeCodeFiles() throws ReflectiveOperationException {
        RWTransaction t = TransactionContext.retrieveWrite();
        for (Map.Entry<String, String> e : meta.codeFiles.entrySet()) {
            // Getting the field throws NoSuchFieldException if a meta names a field that Params
            // lacks.
            String code = (String) WebApp.Params.class.getField(e.getValue()).get(webApp.params);
            if (code != null) {
                t.writeString(codePath(e.getKey()), code);
            } else if (t.exists(codePath(e.getKey()))) {
                t.delete(codePath(e.getKey()));
            }
        }
    }

    public void readCodeFiles() throws ReflectiveOperationException {
        Transaction t = TransactionContext.retrieve();
        for (Map.Entry<String, String> e : meta.codeFiles.entrySet()) {
            // Every mapped field is overwritten with whatever is read, including fields that had
            // values in memory.
            WebApp.Params.class.getField(e.getValue()).set(webApp.params, t.readStringUnsafe(codePath(e.getKey())));
        }
    }

    /** Empties the code params, which are not kept in the webapp's JSON. */
    public void clearCodeParams() throws ReflectiveOperationException {
        // Custom webapps have an empty file map, so nothing is cleared for them.
        for (String param : meta.codeFiles.values()) WebApp.Params.class.getField(param).set(webApp.params, null);
    }

    /** The Python code of the backend: the plugin's {@code backend.py} for a custom webapp; null when there is none. */
    public String getBackendCode() throws IOException {
        // A custom webapp's backend is read from the plugin folder on disk, not from the store, so
        // edits to the webapp itself do not change it.
        if (meta.isCustomWebApp()) {
            File f = new File(meta.pluginWebAppDir, "backend.py");
            return f.isFile() ? Files.readString(f.toPath()) : null;
        }
        // Among the built-in types, only those whose meta maps a file to the python field have a
        // backend; STANDARD does, through backend.py.
        return meta.codeFiles.containsValue("python") ? webApp.params.python : null;
    }
}
