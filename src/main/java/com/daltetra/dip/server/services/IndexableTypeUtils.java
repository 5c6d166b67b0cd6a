/*
 * Maps each taggable object type to the catalog's indexable types. getPossibleIndexableTypes holds
 * the whole table, and the other methods are built on it. Saved models, evaluation stores and
 * comparisons map to several indexable types, so for these the loaded object is asked for its own
 * type. For the other kinds, getSingleIndexableType takes the table's first entry. When one of
 * those three objects is referenced but cannot be loaded, the first entry of its row is used
 * instead.
 */
package com.daltetra.dip.server.services;

import java.util.List;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;

/**
 * The catalog document type of taggable objects.
 */
public class IndexableTypeUtils {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private IndexableTypeUtils() {
    }

    /**
     * The types an object of that taggable type may be indexed as: several for saved models, evaluation
     * stores and comparisons (split by kind), none for objects the catalog does not index.
     */
    public static List<IndexableType> getPossibleIndexableTypes(ITaggingService.TaggableType taggableType) {
        // Switching on a null enum throws NullPointerException. The first element of each list
        // matters, because getSingleIndexableType and the fallback for an unreadable referenced
        // object both take index 0.
        switch (taggableType) {
            case PROJECT: return List.of(IndexableType.PROJECT);
            case DATASET: return List.of(IndexableType.DATASET);
            case RECIPE: return List.of(IndexableType.RECIPE);
            case MANAGED_FOLDER: return List.of(IndexableType.MANAGED_FOLDER);
            // SAVED_MODEL comes first, so a saved model reference that cannot be loaded is treated
            // as a plain saved model.
            case SAVED_MODEL: return List.of(IndexableType.SAVED_MODEL, IndexableType.GEN_AI_MODEL, IndexableType.AGENT);
            case MODEL_EVALUATION_STORE: return List.of(IndexableType.MODEL_EVALUATION_STORE, IndexableType.GENAI_EVALUATION_STORE);
            case MODEL_COMPARISON: return List.of(IndexableType.MODEL_COMPARISON, IndexableType.GENAI_COMPARISON);
            case ANALYSIS: return List.of(IndexableType.ANALYSIS);
            case FLOW_ZONE: return List.of(IndexableType.FLOW_ZONE);
            case DASHBOARD: return List.of(IndexableType.DASHBOARD);
            case INSIGHT: return List.of(IndexableType.INSIGHT);
            case ARTICLE: return List.of(IndexableType.ARTICLE);
            // All three notebook kinds fall through to the one NOTEBOOK type.
            case JUPYTER_NOTEBOOK:
            case SQL_NOTEBOOK:
            case SEARCH_NOTEBOOK: return List.of(IndexableType.NOTEBOOK);
            case STATISTICS_WORKSHEET: return List.of(IndexableType.STATISTICS_WORKSHEET);
            case LAMBDA_SERVICE: return List.of(IndexableType.LAMBDA_SERVICE);
            case LABELING_TASK: return List.of(IndexableType.LABELING_TASK);
            case RETRIEVABLE_KNOWLEDGE: return List.of(IndexableType.KNOWLEDGE_BANK);
            case AGENT_TOOL: return List.of(IndexableType.AGENT_TOOL);
            case AGENT_REVIEW: return List.of(IndexableType.AGENT_REVIEW);
            case PROMPT_STUDIO: return List.of(IndexableType.PROMPT_STUDIO);
            case CODE_STUDIO: return List.of(IndexableType.CODE_STUDIO);
            case DATA_COLLECTION: return List.of(IndexableType.DATA_COLLECTION);
            case WEB_APP: return List.of(IndexableType.WEB_APP);
            case REPORT: return List.of(IndexableType.REPORT);
            case SCENARIO: return List.of(IndexableType.SCENARIO);
            case SEMANTIC_MODEL: return List.of(IndexableType.SEMANTIC_MODEL);
            case WORKSPACE: return List.of(IndexableType.WORKSPACE);
            // Types missing from the table get an empty list. Callers going through
            // getSingleIndexableType then get an IllegalArgumentException.
            default: return List.of();
        }
    }

    /** The type the object is indexed as; fails for an object the catalog does not index. */
    public static IndexableType getFromTaggableObject(TaggableObjectsService.TaggableObject to) {
        // These three classes know their own kind, so their indexable type is read from the object
        // rather than from the table.
        if (to instanceof SavedModel sm) return sm.getIndexableType();
        if (to instanceof ModelEvaluationStore mes) return mes.getIndexableType();
        if (to instanceof ModelComparison mc) return mc.getIndexableType();
        // Every other object gets the single entry of its type's row, or an
        // IllegalArgumentException if that row is empty.
        return getSingleIndexableType(to.getTaggableType());
    }

    /**
     * The type the referenced object is indexed as. Saved models, evaluation stores and comparisons are
     * read to know their kind (in the thread's transaction); one that no longer exists gets the first
     * possible type.
     */
    public static IndexableType getIndexableTypeFromTaggableObjectRef(TaggableObjectsService.TaggableObjectRef tor, SavedModelsDAO savedModelsDAO,
                                                                      ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService,
                                                                      ModelComparisonsCRUDService modelComparisonsCRUDService) {
        // Stays null when the lookup finds nothing, which selects the fallback on the return line.
        TaggableObjectsService.TaggableObject to = null;
        switch (tor.type) {
            case SAVED_MODEL:
                // A null result here means the saved model was not found, and the fallback is
                // used.
                to = savedModelsDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                break;
            case MODEL_EVALUATION_STORE:
                to = modelEvaluationStoresCRUDService.getOrNullUnsafe(tor.projectKey, tor.id);
                break;
            case MODEL_COMPARISON:
                // Unlike the two lookups above, comparisons are read with getOrNull.
                to = modelComparisonsCRUDService.getOrNull(tor.projectKey, tor.id);
                break;
            default:
                // Other types need no read, because their row has at most one entry.
                return getSingleIndexableType(tor.type);
        }
        // For example, a MODEL_EVALUATION_STORE reference whose store is gone returns
        // MODEL_EVALUATION_STORE, the first entry of its row.
        return to != null ? getFromTaggableObject(to) : getPossibleIndexableTypes(tor.type).get(0);
    }

    /**
     * Used for types whose row has a single entry; only the first entry is ever returned.
     */
    private static IndexableType getSingleIndexableType(ITaggingService.TaggableType taggableType) {
        List<IndexableType> possible = getPossibleIndexableTypes(taggableType);
        // Refuses types the catalog does not index rather than returning null.
        if (possible.isEmpty()) throw new IllegalArgumentException("Objects of type " + taggableType + " are not indexed");
        return possible.get(0);
    }
}
