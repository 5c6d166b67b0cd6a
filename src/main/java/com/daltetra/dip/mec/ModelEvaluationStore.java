/*
 * Holds a store's settings as a plain object with a default for each field. A new or partly stored
 * store therefore has the tabular flavor, empty checklists and options, and the default probes.
 * The flavor decides the catalog type and the subtype. The project key and id are what tagging and
 * the CRUD service's lookups use.
 */
package com.daltetra.dip.mec;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;

import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A model evaluation store's settings, stored as {@code config/projects/<KEY>/model_evaluation_stores/<id>.json}.
 * Its evaluations are in {@code model_evaluation_stores/<KEY>/<id>/<evaluationId>/} of the data directory.
 */
public class ModelEvaluationStore extends TaggableObject {
    /** What the store evaluates: tabular models, LLMs or agents. */
    public enum ModelEvaluationStoreFlavor { TABULAR, LLM, AGENT }

    public String projectKey;
    public String id;
    public String name;
    /**
     * Tabular unless the two-argument constructor or the stored settings set another flavor.
     */
    public ModelEvaluationStoreFlavor mesFlavor = ModelEvaluationStoreFlavor.TABULAR;
    public JsonObject checklists = new JsonObject();
    public JsonObject flowOptions = new JsonObject();
    public String rebuildBehavior;
    public Map<String, JsonElement> customFields = new LinkedHashMap<>();
    public PartitioningScheme partitioning = new PartitioningScheme();
    /** The probes computed on each evaluation: the sample's records and columns, and the evaluation's metrics. */
    public ProbesSet metrics = defaultProbes();
    public ChecksSet metricsChecks = new ChecksSet();

    /**
     * Leaves project and id unset, while the fields keep their defaults.
     */
    public ModelEvaluationStore() {
    }

    /** A new store of the project, with a new random id. */
    public ModelEvaluationStore(String projectKey, ModelEvaluationStoreFlavor flavor) {
        this.projectKey = projectKey;
        // Eight random letters and digits, such as "k2Pq8ZxA". Unlike transmogrifyName of the CRUD
        // service, this id does not depend on the project's existing stores.
        this.id = RandomStringUtils.randomAlphanumeric(8);
        this.mesFlavor = flavor;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.MODEL_EVALUATION_STORE;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /** The catalog type of the store: a GenAI one for LLMs and agents. */
    public IndexableType getIndexableType() {
        // LLM and AGENT stores get the GenAI type; TABULAR and a null flavor get the plain one.
        return mesFlavor == ModelEvaluationStoreFlavor.LLM || mesFlavor == ModelEvaluationStoreFlavor.AGENT
                ? IndexableType.GENAI_EVALUATION_STORE : IndexableType.MODEL_EVALUATION_STORE;
    }

    /** What the store evaluates, e.g. "TABULAR". */
    public String getSubtype() {
        // Gives "null" when the flavor has been set to null.
        return String.valueOf(mesFlavor);
    }

    public static ProbesSet defaultProbes() {
        ProbesSet ps = new ProbesSet();
        // Each probe is a JSON object such as {"type": "records", "enabled": true}. Every call
        // builds a new set, so no two stores share probe objects.
        for (String type : new String[] {"records", "basic", "model_perf"}) {
            JsonObject p = new JsonObject();
            p.addProperty("type", type);
            p.addProperty("enabled", true);
            ps.probes.add(p);
        }
        return ps;
    }
}
