/*
 * Holds a comparison's settings as a plain object with public fields, and gives its project, id
 * and name to tagging and the catalog. The CRUD service calls touch before each save that is not
 * silent, which moves the version tags on. The task type decides the catalog type and the subtype.
 */
package com.daltetra.dip.mec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;

import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A comparison of models and model evaluations of one kind of task, stored as
 * {@code config/projects/<KEY>/model_comparisons/<id>.json}.
 */
public class ModelComparison extends TaggableObject {
    public enum ModelTaskType {
        BINARY_CLASSIFICATION, REGRESSION, MULTICLASS, TIMESERIES_FORECAST, CAUSAL_BINARY_CLASSIFICATION, CAUSAL_REGRESSION, LLM, AGENT;

        /**
         * Maps by enum name, so a prediction type needs a constant of the same name here, or
         * valueOf throws IllegalArgumentException. A null type is refused with its own message.
         */
        public static ModelTaskType from(PredictionType predictionType) {
            if (predictionType == null) throw new IllegalArgumentException("Not a prediction model");
            return valueOf(predictionType.name());
        }
    }

    /** One compared item, by its full id, with how it is shown. */
    public static class ComparedModel {
        public String refId;
        public String displayName;
        public boolean isChampion;
    }

    public static class DisplayParams {
        public JsonObject rowByRowShakerScript;
        public List<String> rowByRowAdditionalColumns;
        public List<String> displayedMetrics = new ArrayList<>();
    }

    public String projectKey;
    public String id;
    public String displayName;
    public ModelTaskType modelTaskType;
    public List<ComparedModel> comparedModels = new ArrayList<>();
    public DisplayParams displayParams = new DisplayParams();
    public JsonElement checklists;
    public Map<String, JsonElement> customFields = new LinkedHashMap<>();

    /**
     * Leaves project and id unset; the CRUD service's locate fills them in.
     */
    public ModelComparison() {
    }

    /** A new comparison of the project, with a new id. */
    public ModelComparison(String projectKey) {
        this.projectKey = projectKey;
        // Eight random letters and digits, such as "Q3xT9bLm".
        this.id = RandomStringUtils.randomAlphanumeric(8);
    }

    public String getFullId() {
        // Project "SALES" and id "Q3xT9bLm" give "SALES.Q3xT9bLm".
        return projectKey + "." + id;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.MODEL_COMPARISON;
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
        return displayName;
    }

    void touch(String login, boolean isNew) {
        // The version number counts up from 1: the first touch gives 1 and the next gives 2. The
        // timestamp is the current time.
        versionTag = new VersionTag(login, System.currentTimeMillis(), versionTag == null ? 1 : versionTag.versionNumber + 1);
        // The creation tag is set for a new comparison, or filled in for an existing one that
        // lacks it; otherwise the old tag is kept.
        if (isNew || creationTag == null) creationTag = new VersionTag(login);
    }

    /** The catalog type of the comparison: a GenAI one for LLMs and agents. */
    public IndexableType getIndexableType() {
        return modelTaskType == ModelTaskType.LLM || modelTaskType == ModelTaskType.AGENT ? IndexableType.GENAI_COMPARISON : IndexableType.MODEL_COMPARISON;
    }

    /** The kind of task compared, e.g. "REGRESSION". */
    public String getSubtype() {
        // String.valueOf gives "null" when no task type is set.
        return String.valueOf(modelTaskType);
    }
}
