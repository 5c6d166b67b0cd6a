/*
 * Holds the data shapes JupyterService works with. NotebookSafeForWritingNew is parsed from an
 * .ipynb file and serialized back to it. JupyterNotebookListEntry is filled from that metadata and
 * later gathers ActiveSession objects from the server. DisplayKernelSpec and UnloadResult carry
 * kernel display details and the outcome of a session removal. safeGetMetadataJsonObject reads
 * metadata entries without failing on odd shapes.
 */
package com.daltetra.dip.server.services;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The shapes of Jupyter notebooks: the {@code .ipynb} content, list entries and the kernel sessions
 * open on them.
 */
public class JupyterUtils {
    /** A notebook as its {@code .ipynb} file holds it. */
    public static class NotebookSafeForWritingNew {
        /**
         * These initial values are what a notebook created in code is written with. For a parsed
         * notebook, any field present in the file replaces its default.
         */
        public JsonObject metadata = new JsonObject();
        public int nbformat = 4;
        public int nbformat_minor = 5;
        public JsonArray cells = new JsonArray();
    }

    /** The kernel a notebook runs on, as displayed. */
    public static class DisplayKernelSpec {
        public String name;
        public String displayName;
        public String language;
    }

    /** A kernel session open on a notebook in the Jupyter server. */
    public static class ActiveSession {
        public String projectKey;
        public String notebookName;
        public String sessionId;
        /** The login the session was opened for (the session's name in the Jupyter server). */
        public String sessionCreator;
        public String kernelId;
        public String kernelName;
        public String kernelExecutionState;
        public int kernelConnections;
        public String kernelLastActivityTime;
    }

    /**
     * A notebook seen as a taggable object. Both its id and its display name are the notebook
     * name, and its type is always JUPYTER_NOTEBOOK.
     */
    public static class JupyterNotebookListEntry extends TaggableObjectsService.TaggableObject {
        public String projectKey;
        public String name;
        public String creator;
        public String language;
        public String associatedRecipe;
        public String analyzedDataset;
        public long lastModifiedOn;
        public DisplayKernelSpec displayKernelSpec;
        /**
         * Starts empty. addActiveSessions and listActiveNotebooksUnsafe append to it.
         */
        public List<ActiveSession> activeSessions = new ArrayList<>();

        @Override
        public String getId() {
            return name;
        }

        @Override
        public String getProjectKey() {
            return projectKey;
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.JUPYTER_NOTEBOOK;
        }

        @Override
        public String getDisplayName() {
            return name;
        }
    }

    public static class UnloadResult {
        public String sessionId;
        /**
         * Only ever true in results built by JupyterService.unloadSession.
         */
        public boolean unloaded;
    }

    /** The metadata entry as an object; null when it is missing or not an object. */
    public static JsonObject safeGetMetadataJsonObject(NotebookSafeForWritingNew notebook, String key) {
        // Tolerates null metadata, as well as a missing entry or one that is not an object.
        JsonElement e = notebook.metadata == null ? null : notebook.metadata.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }
}
