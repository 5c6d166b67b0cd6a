/*
 * Holds a saved model's settings as a taggable object: its kind and how that kind's versions are
 * handled, the task its versions serve, its active version, and any versions kept inline (LLMs and
 * agents), each with settings for its kind. Helpers derive the task type, look up inline versions,
 * test for a partitioned base model and choose the catalog type.
 */
package com.daltetra.dip.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.MLTask.MLTaskType;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.metrics.DisplayedMetricsSet;
import com.daltetra.dip.savedmodels.proxymodels.ProxyModelConfiguration;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * A saved model's settings, stored as {@code config/projects/<KEY>/saved_models/<id>.json}. The files of its
 * versions are under {@code saved_models/<KEY>/<id>/versions/<versionId>/} of the data directory.
 */
public class SavedModel extends TaggableObject {
    public String projectKey;
    public String id;
    public String name;
    public String type;
    public JsonObject params = new JsonObject();

    /** Where the model comes from: trained here, imported from MLflow, an endpoint of a cloud service, an LLM or agent. */
    public enum SavedModelType {
        DSS_MANAGED, MLFLOW_PYFUNC, PROXY_MODEL, LLM_GENERIC, PYTHON_AGENT, TOOLS_USING_AGENT, STRUCTURED_AGENT, PLUGIN_AGENT,
        RETRIEVAL_AUGMENTED_LLM;

        /**
         * The four agent kinds; LLM_GENERIC and RETRIEVAL_AUGMENTED_LLM are not counted as agents.
         */
        public boolean isAgent() {
            return this == PYTHON_AGENT || this == TOOLS_USING_AGENT || this == STRUCTURED_AGENT || this == PLUGIN_AGENT;
        }

        public boolean isPluginAgent() {
            return this == PLUGIN_AGENT;
        }

        public boolean isRetrievalAugmentedLlm() {
            return this == RETRIEVAL_AUGMENTED_LLM;
        }

        /** How the versions of such a model are handled (models trained here, imported MLflow ones...). */
        public final SavedModelHandlingType savedModelHandlingType = SavedModelHandlingType.of(name());
    }

    public enum SavedModelHandlingType {
        INTERNAL, EXTERNAL_MLFLOW, EXTERNAL_PROXY, LLM_GENERIC, PYTHON_AGENT, TOOLS_USING_AGENT, STRUCTURED_AGENT, PLUGIN_AGENT,
        RETRIEVAL_AUGMENTED_LLM;

        /**
         * Only the first three kinds are renamed. Every other kind maps by the same name, so
         * "PLUGIN_AGENT" gives PLUGIN_AGENT, and a SavedModelType with no constant of that name
         * here would make valueOf throw IllegalArgumentException.
         */
        static SavedModelHandlingType of(String savedModelType) {
            switch (savedModelType) {
            case "DSS_MANAGED": return INTERNAL;
            case "MLFLOW_PYFUNC": return EXTERNAL_MLFLOW;
            case "PROXY_MODEL": return EXTERNAL_PROXY;
            default: return valueOf(savedModelType);
            }
        }
    }

    /** How a tools-using agent runs: one LLM calling its tools, or a graph of blocks (a structured agent). */
    public enum ToolsUsingAgentMode { SIMPLE, BLOCKS_GRAPH }

    /** The code of a Python agent. */
    public static class PythonAgentSettings {
        public String code = "";
    }

    /** The LLM of a tools-using or structured agent and the agent tools it may call. */
    public static class ToolsUsingAgentSettings {
        public ToolsUsingAgentMode mode = ToolsUsingAgentMode.SIMPLE;
        public String llmId;
        /** What the agent is told before the conversation (a system message). */
        public String prompt;
        /** The agent tools it may call (smart ids). */
        public List<String> tools = new ArrayList<>();
    }

    /** The configuration of the plugin agent component that a plugin agent runs. */
    public static class PluginAgentSettings {
        public JsonObject config = new JsonObject();
    }

    /** The LLM that answers a retrieval-augmented LLM, and the knowledge bank searched for its context. */
    public static class RetrievalAugmentedLLMSettings {
        public String llmId;
        public String knowledgeBankRef;
        /**
         * At most this many documents are taken from the knowledge bank; defaults to 4.
         */
        public int maxDocuments = 4;
    }

    /** A version kept in the settings themselves (LLMs and agents). */
    public static class SavedModelInlineVersion {
        /**
         * The key that getVersion matches against.
         */
        public String versionId;
        public VersionTag creationTag;
        public JsonObject params = new JsonObject();
        public PythonAgentSettings pythonAgentSettings;
        public ToolsUsingAgentSettings toolsUsingAgentSettings;
        public PluginAgentSettings pluginAgentSettings;
        public RetrievalAugmentedLLMSettings ragllmSettings;
        /** For a plugin agent: the agent type of the plugin component it runs. */
        public String pluginAgentType;
    }

    public static class MetricsSettings {
        public DisplayedMetricsSet displayedState = new DisplayedMetricsSet();
    }

    /**
     * Defaults to a model trained here, whose handling type is INTERNAL.
     */
    public SavedModelType savedModelType = SavedModelType.DSS_MANAGED;
    /** The task the versions were made for (kind of task, target, prediction type). */
    public MLTask miniTask;
    /**
     * Null means no active version, in which case isPartitioned is false.
     */
    public String activeVersion;
    public String contentType;
    public ProxyModelConfiguration proxyModelConfiguration;
    public MetricsSettings metrics = new MetricsSettings();
    public List<SavedModelInlineVersion> inlineVersions = new ArrayList<>();
    /** The outputs made from the prediction under conditions (thresholds...), as the model gives them. */
    public JsonArray conditionalOutputs = new JsonArray();

    /** The version kept in the settings with this id. */
    public Optional<SavedModelInlineVersion> getVersion(String versionId) {
        // Returns the first match. Objects.equals lets a null id match a version whose id is null;
        // the result is empty if nothing matches.
        return inlineVersions.stream().filter(v -> Objects.equals(v.versionId, versionId)).findFirst();
    }

    /** The kind of task of the model: prediction unless its task says otherwise. */
    public MLTaskType getType() {
        // A null task, or a task with no type, gives PREDICTION.
        return miniTask == null || miniTask.taskType == null ? MLTaskType.PREDICTION : miniTask.taskType;
    }

    /** Whether its active version is the base of models trained per partition. */
    public boolean isPartitioned() {
        // The null check comes first, so FullModelId is built only when there is an active
        // version.
        return activeVersion != null && FullModelId.forSavedModelVersion(projectKey, id, activeVersion).isPartitionedBaseModel();
    }

    public String getFullId() {
        // For project P and id m1, this gives "P.m1".
        return projectKey + "." + id;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.SAVED_MODEL;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /** The entry of a saved model in the list of a project's models. */
    public static class SavedModelListItem {
        public String projectKey;
        public String id;
        public String name;
        public SavedModelType savedModelType;
        public MLTaskType type;
        public String activeVersion;
        public List<String> tags;

        public SavedModelListItem(SavedModel sm) {
            projectKey = sm.projectKey;
            id = sm.id;
            name = sm.name;
            savedModelType = sm.savedModelType;
            // Uses getType, so a model with no task is listed as PREDICTION.
            type = sm.getType();
            activeVersion = sm.activeVersion;
            // Holds the model's own tags list, not a copy.
            tags = sm.tags;
        }
    }

    /** The catalog type of the model: a Gen AI model (LLM), an agent, or a saved model. */
    public IndexableType getIndexableType() {
        // LLM_GENERIC and RETRIEVAL_AUGMENTED_LLM give GEN_AI_MODEL, the four agent kinds give
        // AGENT, and DSS_MANAGED, MLFLOW_PYFUNC and PROXY_MODEL give SAVED_MODEL.
        if (savedModelType == SavedModelType.LLM_GENERIC || savedModelType.isRetrievalAugmentedLlm()) return IndexableType.GEN_AI_MODEL;
        if (savedModelType.isAgent()) return IndexableType.AGENT;
        return IndexableType.SAVED_MODEL;
    }
}
