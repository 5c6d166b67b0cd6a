/*
 * Manages Jupyter notebooks as JSON read into NotebookSafeForWritingNew through the thread's
 * TransactionContext: reads use retrieve(), writes and deletes use retrieveWrite(). List entries
 * are built from each notebook's metadata. Session and kernel methods then enrich those entries
 * from the Jupyter server through callServer, matching sessions to notebooks by the path
 * "<KEY>/<name>.ipynb". callServer returns null when no server URL is set, so the enrichers leave
 * entries unchanged in that case, while unloadSession fails. Writers stamp modifiedBy and
 * modifiedOn through setModifiedBy before saving.
 */
package com.daltetra.dip.server.services;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Jupyter notebooks, stored as {@code config/projects/<KEY>/ipython_notebooks/<name>.ipynb} and read
 * and written in the thread's transaction. Their kernel sessions live in the Jupyter server of the
 * general setting {@code jupyterServerUrl}, reached over its REST API; a session opened on a notebook
 * has the path {@code <KEY>/<name>.ipynb} and, as its name, the login it was opened for.
 */
@Service
public class JupyterService implements IJupyterService {
    static DKULogger logger = DKULogger.getLogger("dku.jupyter");
    /**
     * One shared client serves every call, with a 10-second connect timeout. Each request also
     * gets a 30-second overall timeout in callServer.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private LicenseEnforcementService licenseEnforcementService;

    /**
     * Gives the store path used by every read, write, exists check and delete. For example, ("P",
     * "nb") becomes "projects/P/ipython_notebooks/nb.ipynb".
     */
    static String path(String projectKey, String notebookName) {
        return "projects/" + projectKey + "/ipython_notebooks/" + notebookName + ".ipynb";
    }

    @Override
    public List<JupyterUtils.JupyterNotebookListEntry> list(AuthCtx authCtx, String projectKey) throws IOException {
        List<JupyterUtils.JupyterNotebookListEntry> ret = new ArrayList<>();
        // Only names ending in ".ipynb" count. The six-character suffix is cut off, so "a.ipynb"
        // becomes notebook "a", and each notebook is then loaded and parsed.
        for (String n : TransactionContext.retrieve().listNames("projects/" + projectKey + "/ipython_notebooks")) {
            if (n.endsWith(".ipynb")) ret.add(getOrNullUnsafe(projectKey, n.substring(0, n.length() - 6)));
        }
        return ret;
    }

    @Override
    public JupyterUtils.JupyterNotebookListEntry getOrNullUnsafe(String projectKey, String notebookName) throws IOException {
        // Loads with mandatory set to false, so a missing notebook yields null instead of
        // NotFoundException.
        JupyterUtils.NotebookSafeForWritingNew nb = loadNotebook(projectKey, notebookName, false);
        if (nb == null) return null;
        JupyterUtils.JupyterNotebookListEntry e = new JupyterUtils.JupyterNotebookListEntry();
        e.projectKey = projectKey;
        e.name = notebookName;
        e.tags = tags(nb);
        // string() yields null for an absent or non-primitive metadata value, so these fields may
        // be null.
        e.creator = string(nb.metadata.get("creator"));
        e.associatedRecipe = string(nb.metadata.get("associatedRecipe"));
        e.analyzedDataset = string(nb.metadata.get("analyzedDataset"));
        // A missing modifiedOn gives 0. A present value that is not a number makes getAsLong
        // throw.
        e.lastModifiedOn = nb.metadata.has("modifiedOn") ? nb.metadata.get("modifiedOn").getAsLong() : 0;
        // The kernelspec block is used only when it is a JSON object; otherwise displayKernelSpec
        // stays null.
        JsonObject ks = JupyterUtils.safeGetMetadataJsonObject(nb, "kernelspec");
        if (ks != null) {
            e.displayKernelSpec = new JupyterUtils.DisplayKernelSpec();
            e.displayKernelSpec.name = string(ks.get("name"));
            e.displayKernelSpec.displayName = string(ks.get("display_name"));
            // The file's language is copied to both the entry and its display spec.
            // addKernelSpecInfo may later overwrite both with the server's value.
            e.displayKernelSpec.language = e.language = string(ks.get("language"));
        }
        return e;
    }

    @Override
    public JupyterUtils.JupyterNotebookListEntry getMandatoryUnsafe(String projectKey, String notebookName, boolean withKernelSpecInfo) throws IOException {
        JupyterUtils.JupyterNotebookListEntry e = getOrNullUnsafe(projectKey, notebookName);
        if (e == null) throw new NotFoundException("Notebook '" + notebookName + "' doesn't exist in " + projectKey);
        // Called without an authCtx. When no server is set up, the entry keeps the kernel details
        // from the file.
        if (withKernelSpecInfo) addKernelSpecInfo(null, List.of(e));
        return e;
    }

    @Override
    public boolean exists(String projectKey, String notebookName) {
        return TransactionContext.retrieve().exists(path(projectKey, notebookName));
    }

    @Override
    public JupyterUtils.NotebookSafeForWritingNew loadNotebook(String projectKey, String notebookName, boolean mandatory) throws IOException {
        // A null return means the file does not exist in the transaction.
        String content = TransactionContext.retrieve().readStringUnsafe(path(projectKey, notebookName));
        if (content == null) {
            if (mandatory) throw new NotFoundException("Notebook '" + notebookName + "' doesn't exist in " + projectKey);
            return null;
        }
        JupyterUtils.NotebookSafeForWritingNew nb = JSON.parse(content, JupyterUtils.NotebookSafeForWritingNew.class);
        // A file holding "metadata": null would leave the field null; replacing it lets every
        // metadata reader skip a null check.
        if (nb.metadata == null) nb.metadata = new JsonObject();
        return nb;
    }

    @Override
    public void saveNotebook(String projectKey, String notebookName, JupyterUtils.NotebookSafeForWritingNew notebook) {
        // The pretty printer keeps nulls, so the null execution_count values set by deleteOutputs
        // are written out rather than dropped.
        TransactionContext.retrieveWrite().writeString(path(projectKey, notebookName), JSON.forFilePrettyWithNulls(notebook));
    }

    @Override
    public void installNotebookFromFile(AuthCtx authCtx, String projectKey, String notebookName, File sourceFile,
                                        JupyterUtils.NotebookSafeForWritingNew notebook) throws IOException {
        // Refuses to overwrite an existing notebook.
        if (exists(projectKey, notebookName)) {
            throw new IllegalArgumentException("Notebook '" + notebookName + "' already exists in " + projectKey);
        }
        // sourceFile is read only when no parsed notebook is passed in; otherwise it is ignored.
        if (notebook == null) notebook = JSON.parse(Files.readString(sourceFile.toPath()), JupyterUtils.NotebookSafeForWritingNew.class);
        if (notebook.metadata == null) notebook.metadata = new JsonObject();
        // Overwrites any creator and createdOn already in the source with the installing caller
        // and the current time.
        notebook.metadata.addProperty("creator", authCtx.getIdentifier());
        notebook.metadata.addProperty("createdOn", System.currentTimeMillis());
        setModifiedBy(notebook, authCtx.getIdentifier());
        saveNotebook(projectKey, notebookName, notebook);
    }

    @Override
    public void setModifiedBy(JupyterUtils.NotebookSafeForWritingNew notebook, String identifier) {
        // Guards against null metadata so it can be called on notebooks that were not loaded
        // through loadNotebook.
        if (notebook.metadata == null) notebook.metadata = new JsonObject();
        notebook.metadata.addProperty("modifiedBy", identifier);
        // Milliseconds since the epoch, the same unit getOrNullUnsafe reads back as
        // lastModifiedOn.
        notebook.metadata.addProperty("modifiedOn", System.currentTimeMillis());
    }

    @Override
    public List<String> getTags(String projectKey, String notebookName) throws IOException {
        // Mandatory load, so a missing notebook throws NotFoundException. A missing or non-array
        // tags entry gives an empty list.
        return tags(loadNotebook(projectKey, notebookName, true));
    }

    @Override
    public void delete(String projectKey, String notebookName, AuthCtx authCtx) throws IOException {
        // Loading first makes a missing notebook fail with NotFoundException before any delete.
        // The loaded content is discarded.
        loadNotebook(projectKey, notebookName, true);
        logger.info("Deleting notebook " + projectKey + "." + notebookName + " for " + authCtx);
        TransactionContext.retrieveWrite().delete(path(projectKey, notebookName));
    }

    @Override
    public boolean deleteOutputs(String projectKey, String notebookName, AuthCtx authCtx) throws IOException {
        JupyterUtils.NotebookSafeForWritingNew nb = loadNotebook(projectKey, notebookName, true);
        boolean changed = false;
        // Each cell must be a JSON object, or getAsJsonObject throws.
        for (JsonElement c : nb.cells) {
            JsonObject cell = c.getAsJsonObject();
            // Only non-empty outputs count as a change. A notebook that is already clear is
            // neither rewritten nor re-stamped, and false is returned.
            if (cell.has("outputs") && cell.getAsJsonArray("outputs").size() > 0) {
                cell.add("outputs", new JsonArray());
                changed = true;
            }
            // A missing execution_count key is left missing; only a present non-null value is
            // replaced by JSON null.
            if (cell.has("execution_count") && !cell.get("execution_count").isJsonNull()) {
                cell.add("execution_count", JsonNull.INSTANCE);
                changed = true;
            }
        }
        if (changed) {
            setModifiedBy(nb, authCtx.getIdentifier());
            saveNotebook(projectKey, notebookName, nb);
        }
        return changed;
    }

    @Override
    public void checkLicenceForLanguage(AuthCtx authCtx, String language) throws DKUSecurityException {
        // Only the language "r", matched case-insensitively, is checked against the license. Every
        // other language passes.
        if ("r".equalsIgnoreCase(language) && !licenseEnforcementService.getFeaturesStatus().rAllowed) {
            throw new LicenseRestrictionException("R is not available in your license");
        }
    }

    @Override
    public void addActiveSessions(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> notebooks) throws IOException {
        addActiveSessions(authCtx, notebooks, false);
    }

    @Override
    public void addActiveSessions(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> notebooks, boolean onlyPersonalSessions) throws IOException {
        Map<String, JupyterUtils.JupyterNotebookListEntry> byPath = new HashMap<>();
        // The key has the same form as a session's path. For example, project "P" and notebook
        // "nb" give "P/nb.ipynb". With duplicate entries, the last one wins.
        for (JupyterUtils.JupyterNotebookListEntry nb : notebooks) byPath.put(nb.projectKey + "/" + nb.name + ".ipynb", nb);
        JsonElement sessions = callServer("GET", "/api/sessions");
        // No server configured means no sessions; the entries are left unchanged.
        if (sessions == null) return;
        for (JsonElement se : sessions.getAsJsonArray()) {
            JsonObject s = se.getAsJsonObject();
            JupyterUtils.JupyterNotebookListEntry nb = byPath.get(string(s.get("path")));
            String creator = string(s.get("name"));
            // Sessions on notebooks outside the list are skipped. With onlyPersonalSessions, so
            // are sessions whose name differs from the caller's user.
            if (nb == null || (onlyPersonalSessions && !StringUtils.equals(creator, authCtx.getAssociatedDSSUserOrIdentifier()))) continue;
            JupyterUtils.ActiveSession a = new JupyterUtils.ActiveSession();
            a.projectKey = nb.projectKey;
            a.notebookName = nb.name;
            a.sessionId = string(s.get("id"));
            a.sessionCreator = creator;
            JsonObject k = s.getAsJsonObject("kernel");
            if (k != null) {
                a.kernelId = string(k.get("id"));
                a.kernelName = string(k.get("name"));
                a.kernelExecutionState = string(k.get("execution_state"));
                // A missing connection count gives 0.
                a.kernelConnections = k.has("connections") ? k.get("connections").getAsInt() : 0;
                a.kernelLastActivityTime = string(k.get("last_activity"));
            }
            // Appends to whatever the entry already holds, so calling this twice on the same
            // entries adds each session twice.
            nb.activeSessions.add(a);
        }
    }

    @Override
    public void addKernelSpecInfo(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> notebooks) throws IOException {
        JsonElement specs = callServer("GET", "/api/kernelspecs");
        if (specs == null) return;
        JsonObject byName = specs.getAsJsonObject().getAsJsonObject("kernelspecs");
        for (JupyterUtils.JupyterNotebookListEntry nb : notebooks) {
            // Entries with no kernel name, or a name the server does not list, keep the details
            // read from the notebook file.
            if (nb.displayKernelSpec == null || nb.displayKernelSpec.name == null || !byName.has(nb.displayKernelSpec.name)) continue;
            JsonObject spec = byName.getAsJsonObject(nb.displayKernelSpec.name).getAsJsonObject("spec");
            nb.displayKernelSpec.displayName = string(spec.get("display_name"));
            nb.displayKernelSpec.language = nb.language = string(spec.get("language"));
        }
    }

    @Override
    public JupyterUtils.UnloadResult unloadSession(String sessionId) throws IOException {
        // callServer returns JsonNull for an empty answer, so null only means no server URL is
        // set. A 404 from the server surfaces as NotFoundException.
        if (callServer("DELETE", "/api/sessions/" + sessionId) == null) {
            throw new IllegalStateException("No Jupyter server is set up (general setting jupyterServerUrl)");
        }
        JupyterUtils.UnloadResult r = new JupyterUtils.UnloadResult();
        r.sessionId = sessionId;
        // Set to true whenever the server accepted the DELETE; failures throw instead.
        r.unloaded = true;
        return r;
    }

    @Override
    public void unloadNotebookSessionsBeforeDeletion(AuthCtx authCtx, String projectKey, String notebookName) throws IOException {
        // A throwaway entry lets addActiveSessions match sessions to this one notebook by path.
        JupyterUtils.JupyterNotebookListEntry nb = new JupyterUtils.JupyterNotebookListEntry();
        nb.projectKey = projectKey;
        nb.name = notebookName;
        addActiveSessions(authCtx, List.of(nb), false);
        // Sessions are removed one by one, and the first failing DELETE stops the remaining ones.
        for (JupyterUtils.ActiveSession s : nb.activeSessions) unloadSession(s.sessionId);
    }

    /**
     * A kernel as the server lists it. The name comes from the key in the server's kernelspecs
     * map.
     */
    public static class KernelSpec {
        public String name;
        public String displayName;
        public String language;
    }

    @Override
    public List<JupyterUtils.ActiveSession> listActiveSessions() throws IOException {
        List<JupyterUtils.ActiveSession> ret = new ArrayList<>();
        JsonElement sessions = callServer("GET", "/api/sessions");
        if (sessions == null) return ret;
        for (JsonElement se : sessions.getAsJsonArray()) {
            JsonObject s = se.getAsJsonObject();
            String path = string(s.get("path"));
            // Only paths with exactly one slash and ending in ".ipynb" are kept. Nested and
            // non-notebook sessions are skipped.
            if (path == null || !path.matches("[^/]+/[^/]+\\.ipynb")) continue;
            JupyterUtils.ActiveSession a = new JupyterUtils.ActiveSession();
            a.projectKey = path.substring(0, path.indexOf('/'));
            // For example, "P/nb.ipynb" gives project "P" and notebook "nb"; the minus 6 removes
            // ".ipynb".
            a.notebookName = path.substring(path.indexOf('/') + 1, path.length() - 6);
            a.sessionId = string(s.get("id"));
            a.sessionCreator = string(s.get("name"));
            JsonObject k = s.getAsJsonObject("kernel");
            if (k != null) {
                a.kernelId = string(k.get("id"));
                a.kernelName = string(k.get("name"));
                a.kernelExecutionState = string(k.get("execution_state"));
                a.kernelConnections = k.has("connections") ? k.get("connections").getAsInt() : 0;
                a.kernelLastActivityTime = string(k.get("last_activity"));
            }
            ret.add(a);
        }
        return ret;
    }

    @Override
    public List<KernelSpec> listKernelSpecs() throws IOException {
        List<KernelSpec> ret = new ArrayList<>();
        JsonElement specs = callServer("GET", "/api/kernelspecs");
        if (specs == null) return ret;
        for (Map.Entry<String, JsonElement> e : specs.getAsJsonObject().getAsJsonObject("kernelspecs").entrySet()) {
            JsonObject spec = e.getValue().getAsJsonObject().getAsJsonObject("spec");
            KernelSpec ks = new KernelSpec();
            ks.name = e.getKey();
            // A spec entry with no "spec" object still yields a KernelSpec, with a null display
            // name and language.
            ks.displayName = spec == null ? null : string(spec.get("display_name"));
            ks.language = spec == null ? null : string(spec.get("language"));
            ret.add(ks);
        }
        return ret;
    }

    @Override
    public List<JupyterUtils.JupyterNotebookListEntry> listActiveNotebooksUnsafe(List<JupyterUtils.ActiveSession> sessions,
                                                                                 List<KernelSpec> kernelSpecs) throws IOException {
        // LinkedHashMap keeps notebooks in the order their first session appears.
        Map<String, JupyterUtils.JupyterNotebookListEntry> byPath = new LinkedHashMap<>();
        for (JupyterUtils.ActiveSession a : sessions) {
            String key = a.projectKey + "/" + a.notebookName;
            // Each notebook is loaded once. A missing notebook is cached as null, so it is not
            // loaded again for its other sessions.
            if (!byPath.containsKey(key)) byPath.put(key, getOrNullUnsafe(a.projectKey, a.notebookName));
            JupyterUtils.JupyterNotebookListEntry nb = byPath.get(key);
            // Sessions on notebooks that no longer exist are dropped.
            if (nb != null) nb.activeSessions.add(a);
        }
        List<JupyterUtils.JupyterNotebookListEntry> ret = new ArrayList<>();
        for (JupyterUtils.JupyterNotebookListEntry nb : byPath.values()) {
            if (nb == null) continue;
            for (KernelSpec ks : kernelSpecs) {
                // ks.name comes from a map key, so it is never null and equals is safe to call on
                // it.
                if (nb.displayKernelSpec != null && ks.name.equals(nb.displayKernelSpec.name)) {
                    nb.displayKernelSpec.displayName = ks.displayName;
                    nb.displayKernelSpec.language = nb.language = ks.language;
                }
            }
            ret.add(nb);
        }
        return ret;
    }

    /** The JSON answer of the Jupyter server (JsonNull when empty); null when no server is set up. */
    private JsonElement callServer(String method, String apiPath) throws IOException {
        // The setting is read on every call, so a changed URL applies from the next call on.
        String base = generalSettingsDAO.getUnsafeAutoTXN().jupyterServerUrl;
        // Null is the signal callers use for "no Jupyter server is set up".
        if (StringUtils.isBlank(base)) return null;
        // A trailing slash on the base is removed, so it does not double up with apiPath's leading
        // slash.
        HttpRequest req = HttpRequest.newBuilder(URI.create(StringUtils.removeEnd(base, "/") + apiPath)).timeout(Duration.ofSeconds(30))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        HttpResponse<String> r;
        try {
            r = client.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is reported as an
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while calling the Jupyter server", e);
        }
        // Handled apart from other failures, so callers see NotFoundException rather than
        // IOException.
        if (r.statusCode() == 404) throw new NotFoundException("Not found in the Jupyter server: " + apiPath);
        // Any status of 300 or more, redirects included, counts as a failure, and the body is put
        // in the message.
        if (r.statusCode() >= 300) throw new IOException("Jupyter server answered " + r.statusCode() + " to " + method + " " + apiPath + ": " + r.body());
        // An empty body gives JsonNull, not null, so it is never mistaken for a missing server.
        return r.body().isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(r.body());
    }

    private static List<String> tags(JupyterUtils.NotebookSafeForWritingNew nb) {
        List<String> ret = new ArrayList<>();
        JsonElement tags = nb.metadata.get("tags");
        // Each element is read with getAsString, so an element that is an object or array makes it
        // throw.
        if (tags != null && tags.isJsonArray()) tags.getAsJsonArray().forEach(t -> ret.add(t.getAsString()));
        return ret;
    }

    private static String string(JsonElement e) {
        // JsonNull, objects and arrays give null. Numbers and booleans give their text.
        return e instanceof JsonPrimitive ? e.getAsString() : null;
    }

    /** The project's notebooks as {@link #list} gives them: no sessions or kernel details. */
    public List<JupyterUtils.JupyterNotebookListEntry> listSimple(DSSAuthCtx authCtx, String projectKey) throws IOException {
        return list(authCtx, projectKey);
    }

    /**
     * Counts ".ipynb" names without reading or parsing any file.
     */
    public int approximateCount(String projectKey) {
        return (int) TransactionContext.retrieve().listNames("projects/" + projectKey + "/ipython_notebooks").stream()
                .filter(n -> n.endsWith(".ipynb")).count();
    }
}
