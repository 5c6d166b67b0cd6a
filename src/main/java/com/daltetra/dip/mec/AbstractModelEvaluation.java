/*
 * Data of an evaluation as read from its model_evaluation.json, with every field filled by the
 * JSON parser. Ref points back to the evaluation's store and turns into a FullModelEvaluationId to
 * reach its files. isLLM and isAgent test the evaluation type.
 */
package com.daltetra.dip.mec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.analysis.model.core.BaseUserMeta;
import com.daltetra.dip.coremodel.SimpleKeyValue;

/**
 * What an evaluation of a model tells of itself: the kind of prediction it evaluated, and whether it evaluated an
 * LLM or an agent; where it is, when and by whom it was made, the model it evaluated, its metrics and labels.
 */
public class AbstractModelEvaluation {
    public String predictionType;
    public String evaluationType;

    /** Where the evaluation is: its store and its id there. */
    public static class Ref {
        public String projectKey;
        public String mesId;
        public String evaluationId;

        /**
         * Example: project P, store s1 and evaluation e1 give the id whose string form is
         * "ME-P-s1-e1".
         */
        public FullModelEvaluationId toFullId() {
            return new FullModelEvaluationId(projectKey, mesId, evaluationId);
        }
    }

    public Ref ref = new Ref();
    public String name;
    public long created;
    public String createdBy;
    public BaseUserMeta userMeta = new BaseUserMeta();
    public List<SimpleKeyValue> labels = new ArrayList<>();
    /** The evaluated model's full id ({@code S-...}), if any. */
    public String modelRef;
    /** The metrics of the evaluation, by code. */
    public Map<String, Double> metrics = new LinkedHashMap<>();
    public List<KernelsModelEvaluationStoresService.ModelCustomEvaluationMetricWithValue> customMetrics = new ArrayList<>();

    public boolean isLLM() {
        // The constant is compared first, so a null evaluationType gives false rather than an
        // exception; the match is case-sensitive.
        return "LLM".equals(evaluationType);
    }

    public boolean isAgent() {
        return "AGENT".equals(evaluationType);
    }
}
